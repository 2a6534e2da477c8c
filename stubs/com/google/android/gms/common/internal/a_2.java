// Stand-in for Play services' API client type, known to the project only by its obfuscated name
// (com.google.android.gms.common.internal.a_2): the type that a client builder returns.
package com.google.android.gms.common.internal;

public interface a_2 {
}
