// Stand-in for the host's MGRS point: hands on to mil.nga:mgrs, which works on WGS 84.
package com.galdetix.coremap.maps.coords;

import mil.nga.mgrs.MGRS;

public class MGRSPoint {
    private final MGRS mgrs;

    private MGRSPoint(MGRS mgrs) {
        this.mgrs = mgrs;
    }

    public static MGRSPoint fromLatLng(Ellipsoid ellipsoid, double lat, double lon, MGRSPoint reuse) {
        return new MGRSPoint(MGRS.from(lon, lat));
    }

    /** Reads a grid such as "18SUJ2337106519"; throws on text that is no MGRS grid. */
    public static MGRSPoint parse(String grid) throws java.text.ParseException {
        return new MGRSPoint(MGRS.parse(grid));
    }

    public double getLatitude() {
        return mgrs.toPoint().getLatitude();
    }

    public double getLongitude() {
        return mgrs.toPoint().getLongitude();
    }

    /** The grid at one-metre precision with no spaces, e.g. "18SUJ2337106519". */
    @Override
    public String toString() {
        return mgrs.coordinate();
    }
}
