// Stand-in for Google Maps' Marker: a marker held by the stand-in GoogleMap; remove() takes it
// off that map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final List<Marker> holder;

    /** Made by GoogleMap.addMarker; holder is the map's list of markers. */
    public Marker(MarkerOptions options, List<Marker> holder) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.holder = holder;
    }

    public void remove() {
        holder.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
