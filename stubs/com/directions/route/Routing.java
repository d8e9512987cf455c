// Stand-in for the Directions library's Routing: a route request built from travel mode,
// listener and waypoints; see AbstractRouting for what execute() answers.
package com.directions.route;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Routing extends AbstractRouting {
    private Routing(Builder builder) {
        super(builder.listener, builder.waypoints);
    }

    public static class Builder {
        private RoutingListener listener;
        private final List<LatLng> waypoints = new ArrayList<>();

        public Builder() {
        }

        /** Kept nowhere: a straight line is the same for every travel mode. */
        public Builder travelMode(TravelMode travelMode) {
            return this;
        }

        public Builder withListener(RoutingListener listener) {
            this.listener = listener;
            return this;
        }

        /** Kept nowhere: the stand-in always answers with one route. */
        public Builder alternativeRoutes(boolean alternativeRoutes) {
            return this;
        }

        /** Kept nowhere: a straight line avoids nothing. */
        public Builder avoid(AvoidKind... avoid) {
            return this;
        }

        public Builder waypoints(LatLng... points) {
            waypoints.addAll(Arrays.asList(points));
            return this;
        }

        public Routing build() {
            return new Routing(this);
        }
    }
}
