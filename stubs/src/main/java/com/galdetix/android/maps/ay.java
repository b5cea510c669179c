// Stand-in for the host's point item: a map item at a GeoPoint.
package com.galdetix.android.maps;

import com.galdetix.coremap.maps.coords.GeoPoint;

public class ay extends am {
    private final GeoPoint point;

    public ay(String uid, String type, GeoPoint point) {
        super(uid, type);
        this.point = point;
    }

    public GeoPoint getPoint() {
        return point;
    }
}
