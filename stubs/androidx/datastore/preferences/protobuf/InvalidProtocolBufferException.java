// Stand-in for DataStore's protobuf parse failure (served only by Google's Maven): the exception
// that a string decoder declares.
package androidx.datastore.preferences.protobuf;

import java.io.IOException;

public class InvalidProtocolBufferException extends IOException {
}
