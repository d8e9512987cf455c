// Stand-in for the fused location provider's FusedLocationProviderApi: each gms LocationListener
// is registered with android.location.LocationManager's GPS provider through a wrapper that hands
// it every fix on the main looper.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class FusedLocationProviderApi {
    /**
     * gms listener → its registered wrapper. The wrapper is held only weakly here (LocationManager
     * holds it strongly while registered), so no value keeps its key alive and an entry goes away
     * with the listener and the context it was registered on, e.g. at the end of a Robolectric test.
     */
    private final Map<LocationListener, WeakReference<Wrapper>> wrappers = new WeakHashMap<>();

    FusedLocationProviderApi() {
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = LocationServices.locationManager(client.getContext());
        Wrapper wrapper = new Wrapper(listener, manager);
        manager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, request.interval, 0, wrapper, Looper.getMainLooper());
        wrappers.put(listener, new WeakReference<>(wrapper));
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        WeakReference<Wrapper> ref = wrappers.remove(listener);
        Wrapper wrapper = ref == null ? null : ref.get();
        if (wrapper != null) {
            wrapper.manager.removeUpdates(wrapper);
        }
    }

    private static final class Wrapper implements android.location.LocationListener {
        private final LocationListener listener;
        /** The LocationManager this wrapper is registered with, to unregister from the same one. */
        final LocationManager manager;

        Wrapper(LocationListener listener, LocationManager manager) {
            this.listener = listener;
            this.manager = manager;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
