// Stand-in for DataStore's protobuf parse failure, known to the project only by its obfuscated name
// (androidx.datastore.preferences.protobuf.a0_2): the exception that a string decoder declares.
package androidx.datastore.preferences.protobuf;

import java.io.IOException;

public class a0_2 extends IOException {
}
