/*
 * Drives the start screen, whose tracking, unpaid-tolls and payment-history buttons show state
 * from a shared preferences flag, the history provider and broadcasts. The flag
 * prefLocationUpdatesActive is the shared state: the button handlers and the permission callback
 * write it and start or stop LocationUpdateService, while onResume reads it to restart the service
 * and redraw the button. onResume registers a content observer and up to three broadcast
 * receivers, and onPause unregisters them, so updates reach the screen only while it is in front.
 * Toll history changes restart TotalTollCalculatorService, and the unpaid-tolls button is set from
 * the totalTollUpdateIntent broadcast.
 */
package com.pritalio.fasttoll;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

public class StartActivity extends FragmentActivity implements OnShowcaseEventListener, ActivityCompat.OnRequestPermissionsResultCallback {

	Button trackingButton, unpaidTollsButton, paymentHistoryButton;
	/**
	 * Opened in onCreate with MODE_MULTI_PROCESS; the editor on the next line is reused for every
	 * write to this file.
	 */
	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;
	/**
	 * A new instance is created on each onResume and unregistered in onPause, so the one removed
	 * is the one last registered.
	 */
	TollChangeObserver tollChangeObserver;

	/**
	 * Reacts to the GPS-stopped broadcast by stopping location updates, then tells the user only
	 * if tracking had been switched on.
	 */
	private BroadcastReceiver gpsOffReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			stopService(new Intent(StartActivity.this, LocationUpdateService.class));
			try {
				// Unregisters itself so the broadcast is handled once; onPause tries again later,
				// which is why both calls swallow the exception thrown for a receiver that is not
				// registered.
				arg0.unregisterReceiver(this);
			} catch (Exception e) {
			}

			// The stored flag is left set, so only the dialog reports the stop.
			if (preferences.getBoolean(AppConstants.prefLocationUpdatesActive, false)) {
				TollListActivity.GpsOffDialogFragment gpsOffDialogFragment = TollListActivity.GpsOffDialogFragment.newInstance();
				gpsOffDialogFragment.show(getSupportFragmentManager(), "dialogGPSOff");
			}
		}
	};

	/**
	 * Registered only on Android N and later; ACTION_BATTERY_CHANGED is sticky, so registering
	 * delivers the current status at once, and each battery change redraws the tracking button
	 * from the flag.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			updateTrackingButton(preferences.getBoolean(AppConstants.prefLocationUpdatesActive, false));
		}
	};

	private BroadcastReceiver unpaidTollsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// A missing extra counts as no unpaid tolls, which disables the button and shows the
			// off icon; the label is the same in both branches.
			if (arg1.getBooleanExtra(AppConstants.hasUnpaidTollsKey, false)) {
				unpaidTollsButton.setText(getString(R.string.button_unpaid_tolls));
				unpaidTollsButton.setEnabled(true);
				unpaidTollsButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.ic_button_unpaid_on), null, null);
			} else {
				unpaidTollsButton.setText(getString(R.string.button_unpaid_tolls));
				unpaidTollsButton.setEnabled(false);
				unpaidTollsButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.ic_button_unpaid_off), null, null);
			}
		}
	};

	/**
	 * Title and message travel in the arguments bundle rather than fields, so they survive when
	 * the framework recreates the fragment, for example on rotation.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
		public static ErrorDialogFragment newInstance(String title, String msg) {
			ErrorDialogFragment frag = new ErrorDialogFragment();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("msg", msg);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String title = getArguments().getString("title");
			String msg = getArguments().getString("msg");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title).setMessage(msg)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setIcon(android.R.drawable.ic_dialog_alert);

			return builder.create();
		}
	}

	/**
	 * Asks the provider for the _id column of every payment row and reports whether any came back;
	 * a null cursor counts as no history, and the cursor is closed on both other paths.
	 */
	private boolean hasPaymentHistory() {
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(TollHistoryContentProvider.paymentHistoryUri, new String[] { "_id" }, null, null,
				null);

		if (null == cursor) {
			return false;
		} else {
			if (cursor.getCount() <= 0) {
				cursor.close();
				return false;
			}
			cursor.close();
		}
		return true;
	}

	/**
	 * Request code 0 is what onRequestPermissionsResult matches; fine location comes first, so
	 * grantResults[0] refers to it.
	 */
	private void requestLocationPermission() {
		ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				0);
	}

	private void startTracking() {
		// commit writes synchronously, so the flag is stored as true before the service is
		// started.
		preferencesEditor.putBoolean(AppConstants.prefLocationUpdatesActive, true);
		preferencesEditor.commit();
		startService(new Intent(this, LocationUpdateService.class));
	}

	private void stopTracking() {
		preferencesEditor.putBoolean(AppConstants.prefLocationUpdatesActive, false);
		preferencesEditor.commit();

		stopService(new Intent(this, LocationUpdateService.class));
	}

	/**
	 * Builds the label as HTML, the base text followed by a bold coloured status word, and puts
	 * the matching on or off icon above it.
	 */
	private void updateTrackingButton(boolean isTracking) {
		if (isTracking) {
			trackingButton.setText(Html.fromHtml(getString(R.string.button_tracking) + " <font color='0x3DCB79'><b>"
					+ getString(R.string.button_tracking_on) + "</b></font>"));
			trackingButton.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_button_tracking_on), null, null);
		} else {
			trackingButton.setText(Html.fromHtml(getString(R.string.button_tracking) + " <font color='0xe30613'><b>"
					+ getString(R.string.button_tracking_off) + "</b></font>"));
			trackingButton.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_button_tracking_off), null, null);
		}
	}

	public void actionPayNow(View v) {
		// Stops location updates without clearing the flag, so the next onResume restarts the
		// service if tracking was on.
		stopService(new Intent(this, LocationUpdateService.class));
		startActivity(new Intent(this, VehicleInformationActivity.class));
	}

	public void actionTrackingPressed(View v) {
		// Toggles on the stored flag, not on the button's look; without the permission, tracking
		// starts later in onRequestPermissionsResult instead.
		if (preferences.getBoolean(AppConstants.prefLocationUpdatesActive, false)) {
			stopTracking();
			updateTrackingButton(false);
		} else {
			// Only fine location is checked here and in the result handler.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestLocationPermission();
			} else {
				startTracking();
				updateTrackingButton(true);
			}
		}

	}

	@Override
	public void onShowcaseViewHide(ShowcaseView arg0) {
	}

	@Override
	public void onShowcaseViewDidHide(ShowcaseView arg0) {
	}

	@Override
	public void onShowcaseViewShow(ShowcaseView arg0) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start_screen);

		trackingButton = (Button) findViewById(R.id.button_tracking);
		unpaidTollsButton = (Button) findViewById(R.id.button_unpaid_tolls);
		paymentHistoryButton = (Button) findViewById(R.id.button_payment_history);

		// Preferences and editor must exist before onResume, which reads the flag and writes
		// through the editor.
		preferences = getSharedPreferences(AppConstants.sharedPreferencesFile, MODE_MULTI_PROCESS);
		preferencesEditor = preferences.edit();

		// Showcase hint pointing at the tracking button
		ViewTarget target = new ViewTarget(R.id.button_tracking, this);
		ShowcaseView.Builder builder = new ShowcaseView.Builder(this);
		builder.setTarget(target);
		
		builder.setContentTitle(getResources().getString(R.string.showcase_help_title));
		builder.setContentText(getResources().getString(R.string.showcase_help_body));
		// Single-shot id for the ShowcaseView library, which shows this hint only the first time
		// for that id.
		builder.singleShot(49L);
		builder.setStyle(R.style.CustomShowcaseTheme2);
		
		builder.setShowcaseEventListener(this);
		builder.build();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getContentResolver().unregisterContentObserver(tollChangeObserver);
		unregisterReceiver(unpaidTollsReceiver);
		// Mirrors the version check in onResume, because unregistering a receiver that was never
		// registered throws.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			unregisterReceiver(batteryReceiver);
		}
		try {
			unregisterReceiver(gpsOffReceiver);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    if (requestCode == 0) {
	        // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        	startTracking();
				updateTrackingButton(true);
	        } else {
	        	 // On denial the button is redrawn as off and an error dialog is shown; the flag
	        	 // is not changed.
	        	 updateTrackingButton(false);
				 ErrorDialogFragment errorDialog = StartActivity.ErrorDialogFragment
			                .newInstance(getString(R.string.msg_error), getString(R.string.msg_error_gps_off));
				errorDialog.show(getSupportFragmentManager(), "locationPermissionNotGiven");
	        }
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Recomputed from the provider on every resume, enabling the button and icon only when
		// payment rows exist.
		if (hasPaymentHistory()) {
			paymentHistoryButton.setEnabled(true);
			paymentHistoryButton.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_button_payment_history), null, null);
		} else {
			paymentHistoryButton.setEnabled(false);
			paymentHistoryButton.setCompoundDrawablesWithIntrinsicBounds(null,
					getResources().getDrawable(R.drawable.ic_button_payment_history_disabled), null, null);
		}

		// Clears the price-difference override each time the start screen is resumed.
		preferencesEditor.putBoolean(AppConstants.prefOverrideDifferenceInPrice, false);
		preferencesEditor.commit();
		// notifyForDescendants is true, so changes posted on item URIs such as
		// tollhistoryitems/12, as the provider's insert does, also reach the observer.
		tollChangeObserver = new TollChangeObserver();
		getContentResolver().registerContentObserver(TollHistoryContentProvider.tollHistoryUri, true,
				tollChangeObserver);

		registerReceiver(unpaidTollsReceiver, new IntentFilter(AppConstants.totalTollUpdateIntent));
		registerReceiver(gpsOffReceiver, new IntentFilter(AppConstants.gpsStoppedIntent));

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}

		// Restarts the service when the flag says tracking is on; startService on a running
		// service only delivers another start command.
		if (preferences.getBoolean(AppConstants.prefLocationUpdatesActive, false)) {
			startService(new Intent(this, LocationUpdateService.class));
		}
		updateTrackingButton(preferences.getBoolean(AppConstants.prefLocationUpdatesActive, false));
		// Started on every resume, as well as from the observer, so the total is recalculated each
		// time the screen is shown.
		startService(new Intent(this, TotalTollCalculatorService.class));
	}

	public void showHelp(View v) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_link))));
	}

	public void showPaymentHistory(View v) {
		startActivity(new Intent(this, PaymentListActivity.class));
	}

	public void showSettings(View v) {
		startActivityForResult(new Intent(this, ActivitySettings.class), 100);
	}

	public void showUnpaidTolls(View v) {
		startActivity(new Intent(this, TollListActivity.class));
	}

	/**
	 * A null handler means onChange runs on a binder thread rather than the main thread; it only
	 * starts a service, which any thread may do.
	 */
	private class TollChangeObserver extends ContentObserver {

		public TollChangeObserver() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Intent updateIntent = new Intent(StartActivity.this, TotalTollCalculatorService.class);
			startService(updateIntent);
		}
	}
}
