// Stand-in for the host's reference ellipsoid; only WGS 84 is used.
package com.galdetix.coremap.maps.coords;

public class Ellipsoid {
    public static final Ellipsoid WGS_84 = new Ellipsoid();

    private Ellipsoid() {
    }
}
