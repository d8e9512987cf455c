// Stand-in for the Directions library's AbstractRouting: no Directions server is asked; execute()
// answers with one straight-line Route through the waypoints, posted on the main thread.
package com.directions.route;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractRouting {
    public enum TravelMode {
        BIKING, DRIVING, WALKING, TRANSIT
    }

    public enum AvoidKind {
        TOLLS, HIGHWAYS, FERRIES
    }

    private final RoutingListener listener;
    private final List<LatLng> waypoints;

    AbstractRouting(RoutingListener listener, List<LatLng> waypoints) {
        this.listener = listener;
        this.waypoints = new ArrayList<>(waypoints);
    }

    /**
     * Posts onRoutingStart then onRoutingSuccess with one Route whose points are the waypoints in
     * order; fewer than two waypoints gives onRoutingFailure instead.
     */
    public void execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onRoutingStart();
                if (waypoints.size() < 2) {
                    listener.onRoutingFailure(new RouteException(
                            "A route needs at least 2 waypoints, got " + waypoints.size()));
                    return;
                }
                ArrayList<Route> routes = new ArrayList<>(Arrays.asList(new Route(waypoints)));
                listener.onRoutingSuccess(routes, 0);
            }
        });
    }
}
