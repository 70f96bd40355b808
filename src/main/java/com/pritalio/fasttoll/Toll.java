/*
 * Plain data for one toll location: its ids, a label that may contain HTML, its rate table, a
 * notification-only flag, and the geographic points with radii that describe where it is.
 */
package com.pritalio.fasttoll;

import java.util.List;

/**
 * A toll plaza (area)
 */
public class Toll {
    /**
     * Matched by TollUtils.findTollById.
     */
    public int tollId;
    public String tollwayId;
    /**
     * May contain HTML; displays pass it through TollUtils.stripHtml.
     */
    public String label;
    public List<GeoPoint> points;
    public boolean notificationOnly;
    TollRates rates;

    Toll(int tollId, String tollwayId, String label, TollRates rates, boolean notificationOnly, List<GeoPoint> points) {
        this.tollId = tollId;
        this.tollwayId = tollwayId;
        this.label = label;
        this.rates = rates;
        this.notificationOnly = notificationOnly;
        this.points = points;
    }

    /**
     * Latitude/longitude
     */
    static class GeoPoint {
        public double latitude;
        public double longitude;
        public float radius;
        public GeoPoint(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }
    }
}
