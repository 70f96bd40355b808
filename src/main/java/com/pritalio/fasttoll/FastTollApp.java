/*
 * Application object that parses the toll locations bundled as a JSON raw resource into Toll
 * objects and caches them for the process. The first call to loadTollLocations does the parsing,
 * and later calls return the same cached list, even one emptied after a failure, so a failed load
 * is not retried. Because the method is synchronized, concurrent first calls parse only once.
 */
package com.pritalio.fasttoll;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import common.app.base.BaseApplication;

public class FastTollApp extends BaseApplication {

    /**
     * Null means not yet loaded; after the first call it is never null again.
     */
    List<Toll> tollLocations = null;

    // Loads the toll locations from the raw resource once; returns an empty list if loading failed.
    public synchronized List<Toll> loadTollLocations() {
        if (tollLocations == null) {
            try {
                // Assigned before parsing; any exception below empties the partly filled list.
                tollLocations = new ArrayList<Toll>();
                String locations = TollUtils.readRawResource(getResources(), R.raw.toll_locations);
                JSONObject tollData = new JSONObject(locations);
                JSONArray locationArray = tollData.getJSONArray("TollLocations");
                for (int i = 0; i < locationArray.length(); i++) {

                    JSONObject location = locationArray.getJSONObject(i);
                    // Every key read with get* below is required for each location; a missing key
                    // or wrong type throws and discards every location, not just this one.
                    JSONArray alertPointsArray = location.getJSONArray("alertPoints");

                    List<Toll.GeoPoint> alertPoints = new ArrayList<Toll.GeoPoint>();
                    for (int j = 0; j < alertPointsArray.length(); j++) {
                        JSONObject alertPoint = alertPointsArray.getJSONObject(j);
                        double latitude = alertPoint.getDouble("latitude");
                        double longitude = alertPoint.getDouble("longitude");
                        double radius = alertPoint.getDouble("radius");
                        // The radius is narrowed from double to float for GeoPoint.
                        alertPoints.add(new Toll.GeoPoint(latitude, longitude, (float) radius));
                    }
                    String name = location.getString("description");
                    int id = location.getInt("id");
                    String tollwayId = location.getString("tollwayId");

                    String autoRate = location.getString("autoRate");
                    String largeTruckDay = location.getString("largeTruckDay");
                    String largeTruckNight = location.getString("largeTruckNight");
                    String mediumTruckDay = location.getString("mediumTruckDay");
                    String mediumTruckNight = location.getString("mediumTruckNight");
                    String smallTruckDay = location.getString("smallTruckDay");
                    String smallTruckNight = location.getString("smallTruckNight");
                    boolean notificationOnly = false;
                    // notificationOnly is optional and read as a string; Boolean.parseBoolean
                    // yields true only for "true" in any letter case, so any other text gives
                    // false.
                    if (location.has("notificationOnly")) {
                        notificationOnly = Boolean.parseBoolean(location.getString("notificationOnly"));
                    }
                    // After the auto rate, the arguments go in day and then night groups, each
                    // ordered small, medium, large, which differs from the order the keys are read
                    // above.
                    TollRates tollRates = new TollRates(autoRate, smallTruckDay, mediumTruckDay, largeTruckDay,
                            smallTruckNight, mediumTruckNight, largeTruckNight);
                    Toll toll = new Toll(id, tollwayId, name, tollRates, notificationOnly, alertPoints);
                    tollLocations.add(toll);
                }
            } catch (Exception e) {
                Log.d("FastToll", "Error while loading toll locations", e);
                tollLocations.clear();
            }
        }
        return tollLocations;
    }

}
