// Stand-in for the host's EGM96 geoid: no geoid model is served, so the geoid height is taken as
// 0 and the height above mean sea level equals the height above the ellipsoid.
package com.galdetix.coremap.maps.conversion;

public class EGM96 {
    public static double getMSL(double lat, double lon, double hae) {
        return hae;
    }
}
