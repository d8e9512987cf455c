// Stand-in for Google Maps' Polyline: a line held by the stand-in GoogleMap; remove() takes it
// off that map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final List<Polyline> holder;

    /** Made by GoogleMap.addPolyline; holder is the map's list of polylines. */
    public Polyline(PolylineOptions options, List<Polyline> holder) {
        this.points = new ArrayList<>(options.getPoints());
        this.holder = holder;
    }

    public void remove() {
        holder.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
