// Stand-in for Google Play services' Api: only a name for an API a GoogleApiClient is built with
// (LocationServices.API); the stand-in client needs nothing from it.
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
