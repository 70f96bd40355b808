/*
 * Sums the current rates of unpaid passages that are not overdue and broadcasts the total, along
 * with flags telling whether any unpaid or overdue rows exist. Each request queries the history
 * provider for rows with a null payment_id. It prices each row by its toll and passage time for
 * the stored vehicle type, then sends totalTollUpdateIntent. TollListActivity starts it after
 * every list load.
 */
package com.pritalio.fasttoll;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class TotalTollCalculatorService extends IntentService {

	/**
	 * IntentService needs a no-argument constructor; the string names its worker thread.
	 */
	public TotalTollCalculatorService() {
		super("TotalTollCalculatorService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, so the query and the rate lookups do not block
		// the UI.
		SharedPreferences prefs = getSharedPreferences(AppConstants.sharedPreferencesFile, MODE_MULTI_PROCESS);

		// Passes the first vehicle_type_value entry as the default, matching the fallback
		// TollListActivity uses for its row prices.
		String vehicleTypeText = TollUtils.getDecryptedString(prefs,AppConstants.prefVehicleType, getResources().getStringArray(R.array.vehicle_type_value)[0]);
		TollRates.VehicleType vehicleType = TollUtils.getVehicleType(vehicleTypeText);
		Cursor c = this
				.getContentResolver()
				.query(
						TollHistoryContentProvider.tollHistoryUri
						//get list of tolls to be paid. no null payment_id means the toll has been paid
						,new String[]{ //projection
								"toll"
								,"payment_id"
								,"creation_date"
								}
						,"payment_id is null" //selection i.e. WHERE statement
						,null //selection args (none required since we have no variables in our selection
						,null //sort order text, not required
						);

		// Example: unpaid rows rated "2.00" and "3.50" plus one overdue row give a total of 5.50
		// with both flags true; an empty cursor gives 0 with both flags false.
		BigDecimal localTotalToll = BigDecimal.ZERO;
		boolean hasUnpaidTolls = false;
		boolean hasOverdueTolls = false;
		while(c.moveToNext()) {
			int tollId = c.getInt(c.getColumnIndex("toll"));
			long entryTimestamp = c.getLong(c.getColumnIndex("creation_date"));
			boolean overdue = TollUtils.isOverdue(new Date(entryTimestamp));
			if (!overdue) {
				List<Toll> tolls = ((FastTollApp)getApplication()).loadTollLocations();
				Toll toll = TollUtils.findTollById(tolls, tollId);
				String rate = toll.rates.getRate(vehicleType, entryTimestamp);
				localTotalToll = localTotalToll.add(new BigDecimal(rate));
			}
			else
				hasOverdueTolls = true;

			// Set for every unpaid row, whether or not it is overdue.
			hasUnpaidTolls = true;
		}
        c.close();

        Intent intentUpdate = new Intent(AppConstants.totalTollUpdateIntent);

        // The BigDecimal travels as a Serializable extra, so a receiver must read it back with
        // getSerializableExtra.
        intentUpdate.putExtra(AppConstants.totalTollKey, localTotalToll);
        intentUpdate.putExtra(AppConstants.hasUnpaidTollsKey, hasUnpaidTolls);
        intentUpdate.putExtra(AppConstants.hasOverdueTollsKey, hasOverdueTolls);

        sendBroadcast(intentUpdate);

	}

}
