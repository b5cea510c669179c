// Stand-in for the host's geographic point: degrees, altitude in metres HAE, circular error in metres.
package com.galdetix.coremap.maps.coords;

public class GeoPoint {
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final double ce;

    public GeoPoint(double latitude, double longitude, double altitude, double ce) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.ce = ce;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getCE() {
        return ce;
    }
}
