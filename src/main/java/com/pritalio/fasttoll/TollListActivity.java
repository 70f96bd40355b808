/*
 * Shows the unpaid toll passages stored in the toll history provider, with a date, time, location
 * label and price for each, and lets the user delete a row after confirming. A cursor loader
 * queries rows whose payment_id is null. Each finished load builds a new list adapter, whose view
 * binder formats the timestamps and looks up each toll and its rate, and then starts
 * TotalTollCalculatorService to recompute the total. While the activity is resumed it listens for
 * the GPS-stopped broadcast; that stops LocationUpdateService and, if location updates are meant
 * to be on, asks the user to turn location back on. The pay action stops that service and opens
 * VehicleInformationActivity.
 */
package com.pritalio.fasttoll;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TollListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * Confirmation dialog for deleting one history row; the row id travels in the fragment
	 * arguments, which Android keeps when it re-creates the fragment.
	 */
	public static class RemoveTollDialogFragment extends DialogFragment {
		public static RemoveTollDialogFragment newInstance(long history_id) {
			RemoveTollDialogFragment f = new RemoveTollDialogFragment();

	        // Supplies the row id as an argument.
	        Bundle args = new Bundle();
	        // The key must match the one read in onCreateDialog.
	        args.putLong("idToRemove", history_id);
	        f.setArguments(args);

	        return f;
	    }

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        // The id comes only from the arguments, so the fragment must be built through
	        // newInstance.
	        final long id = getArguments().getLong("idToRemove");
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(getString(R.string.msg_remove));
	        builder.setMessage(getString(R.string.msg_remove_confirmation));
	        // A null listener makes the negative button just close the dialog without deleting
	        // anything.
	        builder.setNegativeButton(android.R.string.no, null);
	        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

	            // Deletes by primary key with a selection built from the id, e.g. id 42 gives
	            // "_id=42", so exactly that row is matched.
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// Removes row from history

	        		getActivity()
	        			.getContentResolver()
	        				.delete(TollHistoryContentProvider.tollHistoryUri,"_id="+id,null);


	            }

	        });
	        return builder.create();
	    }
	}

	/**
	 * Error dialog shown when GPS stops while location updates are expected; its only button opens
	 * the system location settings screen.
	 */
	public static class GpsOffDialogFragment extends DialogFragment {
		public static GpsOffDialogFragment newInstance() {
			GpsOffDialogFragment f = new GpsOffDialogFragment();

	        return f;
	    }
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(getString(R.string.msg_error))
	               .setMessage(getString(R.string.msg_error_gps_off))
	               .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						 Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						 startActivityForResult(i,0);
						 dialog.dismiss();
					}
	            })
	            .setIcon(android.R.drawable.ic_dialog_alert);

	        return builder.create();
	    }
	}

	/**
	 * The same multi-process preferences file is also read by TotalTollCalculatorService; the
	 * editor is created once in onCreate and reused in onResume.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * Registered for the total-toll update broadcast but discards it, so the broadcast sent after
	 * each load has a receiver here without changing the screen.
	 */
	private BroadcastReceiver ignoredReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			//do nothing
		}
	};

	/**
	 * One-shot receiver for the GPS-stopped broadcast: it stops the location service, unregisters
	 * itself, and only then decides whether the dialog is needed.
	 */
	private BroadcastReceiver gpsOffReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {

			// Stops the service
			stopService(new Intent(TollListActivity.this, LocationUpdateService.class));

			// Use-once policy
			try {context.unregisterReceiver(this);} catch (Exception ex) {};

			// Displays the popup about the GPS being turned off
			if (prefs.getBoolean(AppConstants.prefLocationUpdatesActive, false)) {

				// Displays the message, but only if location updates are supposed to be active
				GpsOffDialogFragment dialogFragment = GpsOffDialogFragment.newInstance();
			  	dialogFragment.show(getSupportFragmentManager(), "dialogGPSOff");
			}

		}};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toll_list);

		// MODE_MULTI_PROCESS makes this instance pick up values written to the file by another
		// process.
		prefs = getSharedPreferences(AppConstants.sharedPreferencesFile, MODE_MULTI_PROCESS);
		prefsEditor = prefs.edit();

		// Loader id 0 must match the id used by restartLoader in onResume, so that the restart
		// replaces this query.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// un-registers our message receiver
		unregisterReceiver(ignoredReceiver);

		// un-registers our GPS state Receiver
		try {
			// The GPS receiver may already have unregistered itself in onReceive, which makes this
			// call throw; the catch absorbs that case.
			unregisterReceiver(gpsOffReceiver);
		} catch(Exception ex) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-runs the unpaid-rows query on every resume so that deletions and payments show up;
		// each finished load also triggers a new total calculation.
		getSupportLoaderManager().restartLoader(0, null, this);

		// Clears the temporary 'got it' flag
		prefsEditor.putBoolean(AppConstants.prefOverrideDifferenceInPrice, false);
		// commit writes synchronously, so the cleared flag is stored before the location service
		// below can be started.
		prefsEditor.commit();

		// registers our message receiver for total toll updates
		registerReceiver(ignoredReceiver, new IntentFilter(AppConstants.totalTollUpdateIntent));

		// registers us against being notified if the user turns off the GPS
		registerReceiver(gpsOffReceiver, new IntentFilter(AppConstants.gpsStoppedIntent));

		// If the service is supposed to be running, starts it up
		if (prefs.getBoolean(AppConstants.prefLocationUpdatesActive, false))
			startService(new Intent(this, LocationUpdateService.class));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/** LOADER stuff */

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int arg0,
			Bundle arg1) {
		// Only unpaid rows are loaded; _id is in the projection because SimpleCursorAdapter
		// requires it, and it becomes the item id passed to the click listener.
		CursorLoader loader = new CursorLoader(
				this
				, TollHistoryContentProvider.tollHistoryUri
				// get only records which have not been paid yet (only unpaid records have null payment_id)
				,new String[]{
						"_id"
						,"creation_date"
						,"toll"
						,"payment_id"
						}
				,"payment_id is null"
				,null
				,null
				);

		return loader;
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {

		// The from and to arrays pair by position: creation_date feeds both the date and the time
		// views, and toll feeds both the location and the price views, so the binder below is
		// called once for each view.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this
				, R.layout.tollhistorylist_item
				, data
				, new String[] {
					"creation_date",
					"creation_date",
					"toll"
					, "toll"
				}
				, new int[] {
					R.id.date
					, R.id.time
					, R.id.locationId
					, R.id.price}
				,0);

		// Custom binder for all four views; for any other view id it returns false, so the
		// adapter's default binding applies.
		adapter.setViewBinder( new SimpleCursorAdapter.ViewBinder(){

			@Override
			public boolean setViewValue(View view,Cursor cursor, int columnIndex) {


				if ( view.getId() == R.id.date) {
					TextView tv = (TextView)view;

					long creationDate = cursor.getLong(cursor.getColumnIndex("creation_date"));
					// creation_date holds epoch milliseconds; the date and time views format the
					// same value with different patterns through the Chicago-zone formatter from
					// TollUtils.
					SimpleDateFormat f = TollUtils.newChicagoDateFormat("MM/dd/yy");
					Date dt = new Date(creationDate);
					tv.setText(f.format(dt));

				} else if ( view.getId() == R.id.time) {
					TextView tv = (TextView)view;

					long creationDate = cursor.getLong(cursor.getColumnIndex("creation_date"));
					SimpleDateFormat f = TollUtils.newChicagoDateFormat("hh:mm a");
					Date dt = new Date(creationDate);
					tv.setText(f.format(dt));

				} else if ( view.getId() == R.id.price ) {
					TextView tv = (TextView)view;

					// Sets the toll price
					int tollId = cursor.getInt(cursor.getColumnIndex("toll"));
					long entryTimestamp = cursor.getLong(cursor.getColumnIndex("creation_date"));
					// Overdue rows get an empty price; TotalTollCalculatorService likewise leaves
					// them out of the total and only flags that they exist.
					boolean overdue = TollUtils.isOverdue(new Date(entryTimestamp));
					String tollPriceText = "";
					if (!overdue) {
						// Loads in the defined locations
						List<Toll> tolls = ((FastTollApp)getApplication()).loadTollLocations();
						Toll toll = TollUtils.findTollById(tolls, tollId);

						// When no vehicle type is stored, the first vehicle_type_value entry is
						// used, the same default the calculator service passes, so row prices and
						// the total use the same rates.
						String vehicleTypeText = TollUtils.getStoredString(prefs, AppConstants.prefVehicleType);
						if (vehicleTypeText == null || vehicleTypeText.isEmpty()) {
							String[] typeValues =  getResources().getStringArray(R.array.vehicle_type_value);
							vehicleTypeText = typeValues[0];
						}
						TollRates.VehicleType vehicleType = TollUtils.getVehicleType(vehicleTypeText);
						// The rate depends on both the vehicle type and the time of the passage.
						String tollPriceString = toll.rates.getRate(vehicleType, entryTimestamp);
						BigDecimal tollPrice = new BigDecimal(tollPriceString);
						// Rounds to cents with banker's rounding: a rate of "1.5" shows as "$1.50"
						// and "0.125" shows as "$0.12".
						tollPrice = tollPrice.setScale(2,RoundingMode.HALF_EVEN);
						tollPriceText = "$"+tollPrice;
					} else {
						tollPriceText = ""; //When toll is overdue we don't show any toll charges to the user
					}
					tv.setText(tollPriceText);
				} else if ( view.getId() == R.id.locationId) {
					TextView tv = (TextView)view;

					// Sets the toll label
					int tollId = cursor.getInt(cursor.getColumnIndex("toll"));
					// Loads in the defined locations
					List<Toll> tolls = ((FastTollApp)getApplication()).loadTollLocations();
					// The label is parsed as HTML, so any markup in it is rendered rather than
					// shown literally.
					Toll toll = TollUtils.findTollById(tolls, tollId);
					tv.setText(Html.fromHtml( toll.label));

				} else {
					return false;
				}
				return true;
			}
		} );

		// The list fragment comes from the layout and gets a fresh adapter on every load; after
		// the listener is set, the calculator service is started so the total matches the rows
		// just shown, and its broadcast reaches ignoredReceiver.
		TollHistoryListFragment fragment = (TollHistoryListFragment)getSupportFragmentManager().findFragmentById(R.id.TollHistoryListFragment);
		fragment.setListAdapter(adapter);

		fragment.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					// the row id, not the position, identifies the toll to remove
					int position, long id) {

				 RemoveTollDialogFragment dialogFragment = RemoveTollDialogFragment.newInstance(id);
			  	dialogFragment.show(getSupportFragmentManager(), "dialog");
			}


		});

		// Re-calculates the toll
		startService(new Intent(this, TotalTollCalculatorService.class));
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> arg0) {
	}

	/**
	 * Takes a View so the layout can use it as a click handler; it stops location tracking before
	 * opening the vehicle form, which leads on to billing.
	 */
	public void payNowAction(View v) {

		// Stops the location service
		stopService(new Intent(this, LocationUpdateService.class));

		Intent activity = new Intent(this, VehicleInformationActivity.class);
		startActivity(activity);
	}
}
