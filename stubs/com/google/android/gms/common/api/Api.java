// Stand-in for Play services' Api (served only by Google's Maven): `Api.Client` is the type that a
// client builder returns.
package com.google.android.gms.common.api;

public final class Api {
    public interface Client {
    }
}
