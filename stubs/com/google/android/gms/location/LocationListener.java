// Stand-in for the fused location provider's LocationListener: receives each fix that the
// stand-in FusedLocationProviderApi takes from android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
