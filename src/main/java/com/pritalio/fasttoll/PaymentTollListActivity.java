/*
 * Lists the toll history rows linked to one payment, chosen by the id in the launching intent, in
 * the TollHistoryListFragment. A CursorLoader queries TollHistoryContentProvider, and each
 * finished load builds a new adapter whose view binder turns the raw columns into display text:
 * creation_date into a date and a time formatted by TollUtils, price_paid into dollars and cents,
 * and the toll id into its location label.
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
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PaymentTollListActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	long selectedPaymentId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Becomes -1 when the extra is missing, and that value goes into the query unchanged.
		selectedPaymentId = intent.getLongExtra(AppConstants.paymentId, -1);

		this.setContentView(R.layout.payment_toll_list);

		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restarting on each resume runs the query again, so the list shows rows changed while the
		// screen was hidden. On first launch this replaces the loader started in onCreate right
		// away.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this,
				TollHistoryContentProvider.tollHistoryUri, null,
				"payment_id = ?",
				new String[] { String.valueOf(selectedPaymentId) }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// Adapters
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.tollhistorylist_item, cursor, new String[] {
						"creation_date", "creation_date", "toll", "price_paid" },
				new int[] { R.id.date, R.id.time, R.id.locationId, R.id.price },
				0);

		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (view.getId() == R.id.date) {
					TextView tv = (TextView) view;
					long date_millis = cursor.getLong(cursor
							.getColumnIndex("creation_date"));
					SimpleDateFormat formatter = TollUtils.newChicagoDateFormat("MM/dd/yy");
					Date d = new Date(date_millis);
					tv.setText(formatter.format(d));
				} else if (view.getId() == R.id.time) {
					TextView tv = (TextView) view;
					long date_millis = cursor.getLong(cursor
							.getColumnIndex("creation_date"));
					SimpleDateFormat formatter = TollUtils.newChicagoDateFormat("hh:mm a");
					Date d = new Date(date_millis);
					tv.setText(formatter.format(d));
				} else if (view.getId() == R.id.price) {
					TextView tv = (TextView) view;
					String price = cursor.getString(cursor
							.getColumnIndex("price_paid"));

					// The price is parsed from its text form so it keeps exact decimals; a stored
					// 2.5 shows as $2.50.
					BigDecimal bPrice = new BigDecimal(price);
					bPrice = bPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN);

					tv.setText("$" + bPrice);
				} else if (view.getId() == R.id.locationId) {
					TextView tv = (TextView) view;
					int tollId = cursor.getInt(cursor
							.getColumnIndex("toll"));
					Toll tollLocation = TollUtils
							.findTollById(
									((FastTollApp) getApplication())
											.loadTollLocations(), tollId);
					// The label is passed through fromHtml, so markup in it renders as styled
					// text.
					tv.setText(Html.fromHtml(tollLocation.label));
				} else {
					// Returning false lets the adapter bind any other view in its default way.
					return false;
				}
				return true;
			}
		});

		// set adapter to fragments
		TollHistoryListFragment fragment = (TollHistoryListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.TollHistoryListFragment);
		fragment.setListAdapter(adapter);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
}
