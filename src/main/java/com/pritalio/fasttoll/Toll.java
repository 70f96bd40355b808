package com.pritalio.fasttoll;

import java.util.List;

/**
 * A toll plaza (area)
 */
public class Toll {
    public int tollId;
    public String name;
    public String label;
    public List<GeoPoint> points;
    public boolean unpaid;
    TollRates rates;

    Toll(int tollId, String name, String label, TollRates rates, boolean unpaid, List<GeoPoint> points) {
        this.tollId = tollId;
        this.name = name;
        this.label = label;
        this.rates = rates;
        this.unpaid = unpaid;
        this.points = points;
    }

    /**
     * Latitude/longitude
     */
    static class GeoPoint {
        public double latitude;
        public double longitude;
        public float accuracy;
        public GeoPoint(double latitude, double longitude, float accuracy) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
        }
    }
}
