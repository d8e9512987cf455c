// Stand-in for Google Maps' CameraUpdate: a change to apply to the camera position, made by
// CameraUpdateFactory and applied at once by GoogleMap.moveCamera / animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition applyTo(CameraPosition current);
}
