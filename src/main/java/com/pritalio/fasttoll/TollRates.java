/*
 * Holds a toll's rates as trimmed strings and picks one by vehicle class and time: autos have one
 * rate, trucks have day and night rates.
 */
package com.pritalio.fasttoll;

import java.util.Calendar;

/**
 * Toll rate info
 */
public class TollRates {

    enum VehicleType { Auto, SmallTruck, MediumTruck, LargeTruck };

    enum RatePeriod { DayRate, NightRate };

    String autoRate, smallTruckDayRate, mediumTruckDayRate, largeTruckDayRate, smallTruckNightRate, mediumTruckNightRate, largeTruckNightRate;

    /**
     * Every argument must be non-null, since each one is trimmed.
     */
    public TollRates(String autoRate, String smallTruckDayRate, String mediumTruckDayRate, String largeTruckDayRate, String smallTruckNightRate, String mediumTruckNightRate, String largeTruckNightRate) {
        this.autoRate = autoRate.trim();
        this.smallTruckDayRate = smallTruckDayRate.trim();
        this.mediumTruckDayRate = mediumTruckDayRate.trim();
        this.largeTruckDayRate = largeTruckDayRate.trim();
        this.smallTruckNightRate = smallTruckNightRate.trim();
        this.mediumTruckNightRate = mediumTruckNightRate.trim();
        this.largeTruckNightRate = largeTruckNightRate.trim();
    }

    /**
     * Uses the device's default time zone: hours 6 to 21 are day, so 21:59 gives DayRate while
     * 22:00 and 05:59 give NightRate.
     */
    private static RatePeriod getRatePeriod(long when) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(when);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if (hour >= 6 && hour < 22)
            return RatePeriod.DayRate;
        return RatePeriod.NightRate;
    }

    /**
     * The auto rate ignores the time; for trucks, the time in epoch milliseconds chooses the day
     * or night rate. A null vehicleType throws in the switch.
     */
    public String getRate(VehicleType vehicleType, long when) {
        String ret = null;
        switch (vehicleType) {
            case Auto:
                ret = autoRate;
                break;
            case SmallTruck:
                ret = (getRatePeriod(when) == RatePeriod.DayRate) ? smallTruckDayRate : smallTruckNightRate;
                break;
            case MediumTruck:
                ret = getRatePeriod(when) == RatePeriod.DayRate ? mediumTruckDayRate : mediumTruckNightRate;
                break;
            case LargeTruck:
                ret = getRatePeriod(when) == RatePeriod.DayRate ? largeTruckDayRate : largeTruckNightRate;
                break;
        }
        return ret;
    }

}
