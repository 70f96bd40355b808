/*
 * Shows the stored payment history as a list. A CursorLoader queries the payment history URI, and
 * when its cursor arrives a SimpleCursorAdapter with a custom ViewBinder fills each row of the
 * list fragment. The loader is started in onCreate and restarted on every onResume, so coming back
 * to the screen runs a fresh query and builds a new adapter. Tapping a row opens the toll list for
 * that payment, and an overlay is shown when there are no payments.
 */
package com.pritalio.fasttoll;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PaymentListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Set in onCreate before the loader is started, so it is already non-null when onLoadFinished
	 * shows or hides it.
	 */
	LinearLayout overlayLayout;

	
	/**
	 * Runs for each load result, including the one after every restartLoader in onResume, and
	 * gives the fragment a new adapter over the new cursor instead of swapping cursors.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Columns and views pair by position: entry n of fromColumns is bound into the view at
		// entry n of toViews, so both arrays must keep the same order and length.
		String[] fromColumns = {"creation_date", // trick to have two columns bind to separate views
									"creation_date",
								    "auth_code",
								    "credit_card_used",
								    "total_payment",
								    "licence_plate",
								    "vehicle_type"};
		int[] toViews = {R.id.payment_date, 
						 R.id.payment_time, 
						 R.id.payment_authorization_code, 
						 R.id.payment_credit_card, 
						 R.id.payment_total_amount, 
						 R.id.payment_license_plate, 
				         R.id.payment_vehicle_type};
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
															  R.layout.payment_list_item, 
															  data, 
															  fromColumns, 
															  toViews, 
															  0);
		// Every branch returns true, so the adapter never binds a value by itself; the branch is
		// picked by view id, not by column index.
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
		                           // Read once per adapter; the labels must line up index for
		                           // index with the vehicle_type_value array used below.
		                           final String[] vehicleTypeLabels = getResources().getStringArray(R.array.vehicle_type_short_label);
								
								   @Override
								   public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
									   String outputText;
									   
									   TextView textView;
									   // creation_date holds epoch milliseconds; the date view
									   // gets a two-digit month, day and year from the TollUtils
									   // formatter.
									   if (view.getId() == R.id.payment_date) {
										   textView = (TextView) view;
										   
										   long creationDateInMilliseconds = cursor.getLong(cursor.getColumnIndex("creation_date"));
										   final SimpleDateFormat formatter = TollUtils.newChicagoDateFormat("MM/dd/yy");
										   Date creationDate = new Date(creationDateInMilliseconds);
										   outputText = formatter.format(creationDate);

										   textView.setText(outputText);
										   return true;

									   } else
									   if (view.getId() == R.id.payment_time) {
										   textView = (TextView) view;
										   
										   long creationDateInMilliseconds = cursor.getLong(cursor.getColumnIndex("creation_date"));
										   final SimpleDateFormat formatter = TollUtils.newChicagoDateFormat("hh:mm a");
										   Date creationDate = new Date(creationDateInMilliseconds);
										   outputText = formatter.format(creationDate);

										   textView.setText(outputText);
										   return true;

									   } else
									   if (view.getId() == R.id.payment_vehicle_type) {
										   textView = (TextView) view;
										   
										   String vehicleType = cursor.getString(cursor.getColumnIndex("vehicle_type"));
										   String[] supportedVehicleTypes = PaymentListActivity.this.getResources().getStringArray(R.array.vehicle_type_value);

										   // The position of the stored value in the value array
										   // selects the short label; a negative index, or one
										   // past the end of the labels, shows an empty text.
										   int index = TollUtils.indexOf(supportedVehicleTypes, vehicleType);
										   if (index >= 0 && index < vehicleTypeLabels.length) {
											   outputText = vehicleTypeLabels[index];
										   } else {
											   outputText = "";
										   }
										   
										   textView.setText(outputText);
										   return true;

									   } else {
										   if (view.getId() == R.id.payment_total_amount) {
											   textView = (TextView) view;

											   String amount = cursor.getString(cursor.getColumnIndex("total_payment"));

											   // Rounded half-even to two places: a stored 7.5
											   // shows as $7.50 and 7.125 as $7.12.
											   outputText = "$" + (new BigDecimal(amount)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
											   textView.setText(outputText);
											   return true;
										   } else {
											   // any other view shows the bound column as is
											   textView = (TextView) view;

											   outputText = cursor.getString(columnIndex);
											   textView.setText(outputText);
											   return true;
										   }
									   }
								   }
		});
		
		// Looked up by id on every load, then given the new adapter and a new click listener.
		PaymentListFragment fragment = (PaymentListFragment) getSupportFragmentManager().findFragmentById(R.id.PaymentListFragment); 
		fragment.setListAdapter(adapter);
		fragment
			.getListView()
			.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The clicked row id, which a cursor adapter takes from the _id column, is
					// passed on as the payment id.
					Intent intent = new Intent(PaymentListActivity.this, PaymentTollListActivity.class);
					intent.putExtra(AppConstants.paymentId, id);

					PaymentListActivity.this.startActivity(intent);
				}
			});
		
		// An empty result shows the overlay and any rows hide it again, which matters because the
		// loader reruns on each resume.
		if (data.getCount() == 0) {
			overlayLayout.setVisibility(View.VISIBLE);
			
		} else {
			overlayLayout.setVisibility(View.GONE);
		}
	}

	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// do nothing
	}
	
	
	/**
	 * Back always goes to StartActivity and closes this screen.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, StartActivity.class));
		
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.payment_list);

		overlayLayout = (LinearLayout) findViewById(R.id.linearLayout_payment_list_overlay);
		
		// Uses loader id 0 with this activity as the callbacks, the same id that onResume
		// restarts.
		getSupportLoaderManager().initLoader(0, null, this);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Drops the previous result and queries again on every resume.
		getSupportLoaderManager().restartLoader(0, null, this);
	}
	
	
	/**
	 * Asks for all columns and all rows in the provider's default order; the adapter needs the _id
	 * column among them for row ids.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Now create and return a CursorLoader that will take care of
	    // creating a Cursor for the data being displayed.
		return new CursorLoader(this, 
								TollHistoryContentProvider.paymentHistoryUri, 
								null, // projection (all columns)
				                null, // selection (no WHERE clause) 
				                null, // no selection arguments
				                null); // no sort order (default order)
	}
}
