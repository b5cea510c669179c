// Stand-in for the host's CoT point: latitude, longitude, height above the ellipsoid and errors.
package com.galdetix.coremap.cot.event;

public class CotPoint {
    /** CoT's value for an unknown height or error. */
    public static final double UNKNOWN = 9999999.0;

    private final double lat;
    private final double lon;
    private final double hae;
    private final double ce;
    private final double le;

    public CotPoint(double lat, double lon, double hae, double ce, double le) {
        this.lat = lat;
        this.lon = lon;
        this.hae = hae;
        this.ce = ce;
        this.le = le;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getHae() {
        return hae;
    }

    public double getCe() {
        return ce;
    }
}
