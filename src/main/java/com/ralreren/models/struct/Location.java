/*
 * Stores coordinates as fixed-point integers scaled by 10,000,000, so 52.52 becomes 525200000. The
 * cast truncates toward zero, and values up to about 214.7 fit in an int.
 */
package com.ralreren.models.struct;

public final class Location {

    private static final double divider = 10000000.0;
    public int lat;
    public int lng;

    public Location(double lat, double lng) {

        this.lat = (int)(lat * divider);
        this.lng = (int)(lng * divider);
    }

    public final double getLat() {
        return lat / divider;
    }

    public final double getLng() {
        return lng / divider;
    }
}
