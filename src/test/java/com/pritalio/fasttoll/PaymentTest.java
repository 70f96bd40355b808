/*
 * Drives toll payment end to end under Robolectric. Each test stores encrypted owner and card
 * preferences and inserts unpaid toll rows through the content provider. It points
 * AppConstants.paymentServerUrl at the PaymentServer stub, or at a socket built by the test, then
 * starts activities. runService runs each IntentService they request synchronously on the test
 * thread. The next, loadedList and idle helpers drain the main looper so that started intents,
 * dialog fragments and list rows exist before the assertions read them.
 */
package com.pritalio.fasttoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.PaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    Application app;
    SharedPreferences prefs;
    PaymentServer server;
    /**
     * Three years ahead, so the stored card expiry stays in the future. Its two-digit form fills
     * the billing expiry field.
     */
    int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 3;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Uses the same file and mode that the app reads, so values put here are what the
        // activities and services see.
        prefs = app.getSharedPreferences(AppConstants.sharedPreferencesFile, Context.MODE_MULTI_PROCESS);
        // setUp replaces the app's server URL with this stub's url(), so every test posts to the
        // stub unless it overrides the URL itself.
        server = new PaymentServer(0);
        AppConstants.paymentServerUrl = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void payNowPaysTheTollsAndListsThePayment() throws Exception {
        storeVehicleOwnerAndCard("AB123");
        addToll(1, 10); // large truck by day: 10.00
        addToll(4, 23); // large truck by night: 9.75

        // setup() takes the activity through create, start and resume, so its views and listeners
        // are ready.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.actionPayNow(null);
        VehicleInformationActivity vehicle = next(start, VehicleInformationActivity.class);
        vehicle.continueAction(null);
        BillingInformationActivity billing = next(vehicle, BillingInformationActivity.class);
        // The plate type put by storeVehicleOwnerAndCard is still there after the vehicle screen
        // continues.
        assertEquals("TRK", TollUtils.getStoredString(prefs, AppConstants.prefLicensePlateType));
        // The card is shown masked: stars, then its last four digits.
        assertEquals("*****1111", billing.cardNumber.getText().toString());
        billing.continueAction(null);
        PaymentSummaryActivity summary = next(billing, PaymentSummaryActivity.class);
        assertEquals("4111111111111111", TollUtils.getStoredString(prefs, AppConstants.prefCreditCardNumber));

        // The summary gets its totals only after the calculator service has run.
        runService(TotalTollCalculatorService.class);
        assertEquals("AB123 (IL)", summary.vehiclePlateView.getText() + "" + summary.vehicleStateView.getText());
        // 10.00 + 9.75 = 19.75. The fee is a tenth, 1.975, shown as 1.98, and 19.75 + 1.98 =
        // 21.73.
        assertEquals("$19.75", summary.totalTollView.getText().toString());
        assertEquals("$1.98", summary.processingFeeView.getText().toString());
        assertEquals("$21.73", summary.totalAmountView.getText().toString());

        summary.submitPaymentAction(null);
        // Idling commits the progress dialog fragment that the submit action added.
        idle();
        assertNotNull(summary.getSupportFragmentManager().findFragmentByTag("progressDialog"));
        runService(PaymentSubmissionService.class);
        // Delivering the service's result dismisses the progress dialog.
        assertNull(summary.getSupportFragmentManager().findFragmentByTag("progressDialog"));
        AlertDialog success = dialog(summary, "success");
        assertEquals(app.getString(R.string.msg_payment_submission_successful), message(success));

        Cursor payment = app.getContentResolver().query(TollHistoryContentProvider.paymentHistoryUri, null, null, null, null);
        assertEquals(1, payment.getCount());
        payment.moveToFirst();
        String authCode = payment.getString(payment.getColumnIndex("auth_code"));
        assertTrue(authCode.startsWith("AUTH"));
        assertEquals("21.73", payment.getString(payment.getColumnIndex("total_payment")));
        assertEquals("AB123", payment.getString(payment.getColumnIndex("licence_plate")));
        // This is the stored vehicle type "4", not a toll id.
        assertEquals("4", payment.getString(payment.getColumnIndex("vehicle_type")));
        assertEquals("*****1111", payment.getString(payment.getColumnIndex("credit_card_used")));
        long paymentId = payment.getLong(payment.getColumnIndex("_id"));
        // Ordering by _id returns the tolls in insertion order, so 10.00 comes before 9.75.
        Cursor tolls = app.getContentResolver().query(TollHistoryContentProvider.tollHistoryUri, null,
                "payment_id = ?", new String[] {String.valueOf(paymentId)}, "_id");
        assertEquals(2, tolls.getCount());
        tolls.moveToFirst();
        assertEquals("10.00", tolls.getString(tolls.getColumnIndex("price_paid")));
        tolls.moveToNext();
        assertEquals("9.75", tolls.getString(tolls.getColumnIndex("price_paid")));
        payment.close();
        tolls.close();

        // Pressing OK on the success dialog must lead to PaymentListActivity.
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(PaymentListActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
        // The history is opened from the start screen, which builds the list screen with a fresh
        // intent.
        start.showPaymentHistory(null);
        PaymentListActivity list = next(start, PaymentListActivity.class);
        // The rows come from a loader, so this polls until one row is present.
        ListView payments = loadedList(list, R.id.PaymentListFragment, 1);
        View row = payments.getAdapter().getView(0, null, payments);
        assertEquals(authCode, text(row, R.id.payment_authorization_code));
        assertEquals("*****1111", text(row, R.id.payment_credit_card));
        assertEquals("$21.73", text(row, R.id.payment_total_amount));
        assertEquals("AB123", text(row, R.id.payment_license_plate));
        assertEquals("Large truck", text(row, R.id.payment_vehicle_type));
        // With one payment listed, the empty overlay is gone.
        assertEquals(View.GONE, list.findViewById(R.id.linearLayout_payment_list_overlay).getVisibility());

        // Clicking the payment row opens the tolls paid by that payment.
        payments.performItemClick(row, 0, payments.getAdapter().getItemId(0));
        PaymentTollListActivity paidTolls = next(list, PaymentTollListActivity.class);
        ListView tollRows = loadedList(paidTolls, R.id.TollHistoryListFragment, 2);
        View firstToll = tollRows.getAdapter().getView(0, null, tollRows);
        assertEquals("Plaza 1 Main St", text(firstToll, R.id.locationId));
        assertEquals("$10.00", text(firstToll, R.id.price));
        assertEquals("$9.75", text(tollRows.getAdapter().getView(1, null, tollRows), R.id.price));
    }

    @Test
    public void vehicleFormRefusesBadEmailPhoneAndMissingStateAndStoresNothing() {
        // Each step below fixes one field and checks that the next invalid field is the one
        // reported.
        VehicleInformationActivity form = Robolectric.buildActivity(VehicleInformationActivity.class).setup().get();
        form.plateNumberField.setText("AB123");
        form.firstNameField.setText("Ann");
        form.lastNameField.setText("Lee");
        form.address1Field.setText("1 Main St");
        form.cityField.setText("Chicago");
        form.zip5Field.setText("60601");
        form.phoneField.setText("3125550100");
        form.emailField.setText("ann@");
        // Position 1 is a real state. Position 0, used below, is the placeholder the form rejects.
        form.plateStateSpinner.setSelection(1);
        form.addressStateSpinner.setSelection(1);
        // Idling lets the spinners' selection callbacks run before continueAction reads them.
        idle();

        form.continueAction(null);
        assertEquals("Invalid Email", String.valueOf(form.emailField.getError()));

        form.emailField.setText("ann@example.com");
        form.phoneField.setText("312-555");
        form.continueAction(null);
        assertEquals("Only digits allowed", String.valueOf(form.phoneField.getError()));

        form.phoneField.setText("3125550100");
        form.addressStateSpinner.setSelection(0);
        idle();
        form.continueAction(null);
        assertEquals(app.getString(R.string.msg_error_select_valid_state), String.valueOf(form.addressStateLabel.getError()));

        // No screen may start and no preference may be written while any field is invalid.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void billingFormRefusesCardFailingLuhnAndPastExpiry() {
        BillingInformationActivity form = Robolectric.buildActivity(BillingInformationActivity.class).setup().get();
        form.cardholderName.setText("Ann Lee");
        // Only the last digit differs from 4111 1111 1111 1111, which passes just below, so only
        // the Luhn checksum fails here.
        form.cardNumber.setText("4111 1111 1111 1112");
        form.expiryDate.setText("04 / " + (nextYear % 100));
        form.securityCode.setText("123");
        form.zipCode.setText("60601");
        form.continueAction(null);
        assertEquals(app.getString(R.string.msg_error_incorrect_credi_card_number), String.valueOf(form.cardNumber.getError()));

        form.cardNumber.setText("4111 1111 1111 1111");
        // A two-digit year of 20 is in the past.
        form.expiryDate.setText("01 / 20");
        form.continueAction(null);
        assertEquals(app.getString(R.string.msg_error_invalid_expiry_date), String.valueOf(form.expiryLabel.getError()));

        assertNull(shadowOf(form).getNextStartedActivity());
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void aVehicleDataReplyShowsTheVehicleDialog() throws Exception {
        // With an empty plate the reply leads to the vehicleinfoincorrect dialog, and no payment
        // row is written.
        storeVehicleOwnerAndCard("");
        addToll(1, 10);
        PaymentSummaryActivity summary = Robolectric.buildActivity(PaymentSummaryActivity.class).setup().get();
        runService(TotalTollCalculatorService.class);
        summary.submitPaymentAction(null);
        runService(PaymentSubmissionService.class);
        assertEquals(app.getString(R.string.msg_error_payment_submission_vehicle), message(dialog(summary, "vehicleinfoincorrect")));
        Cursor payments = app.getContentResolver().query(TollHistoryContentProvider.paymentHistoryUri, null, null, null, null);
        assertEquals(0, payments.getCount());
        payments.close();
    }

    @Test
    public void aResultSentWhileTheScreenIsStoppedShowsWhenItReturns() throws Exception {
        storeVehicleOwnerAndCard("AB123");
        addToll(1, 10);
        // The controller is kept so the test can drive the activity's lifecycle.
        ActivityController<PaymentSummaryActivity> screen = Robolectric.buildActivity(PaymentSummaryActivity.class).setup();
        PaymentSummaryActivity summary = screen.get();
        runService(TotalTollCalculatorService.class);
        summary.submitPaymentAction(null);
        idle();
        // Stopping the screen before the service runs means the result arrives while the screen is
        // not visible.
        screen.pause().stop();
        runService(PaymentSubmissionService.class);
        // The result must still be shown once the screen is back in the foreground.
        screen.restart().resume();
        idle();
        assertNull(summary.getSupportFragmentManager().findFragmentByTag("progressDialog"));
        assertEquals(app.getString(R.string.msg_payment_submission_successful), message(dialog(summary, "success")));
    }

    @Test
    public void aTollRecordedDuringThePostIsNotPaid() throws Exception {
        storeVehicleOwnerAndCard("AB123");
        addToll(1, 10);
        // A server on a free loopback port stands in for the stub. Its handler records a second
        // toll while the payment post is still open.
        HttpServer charging = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        charging.createContext("/", exchange -> {
            addToll(4, 23);
            byte[] reply = "Success:AUTH1:11.98".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        charging.start();
        // This replaces the stub URL set in setUp. The stub is still stopped in tearDown.
        AppConstants.paymentServerUrl = "http://127.0.0.1:" + charging.getAddress().getPort() + "/";
        PaymentSummaryActivity summary = Robolectric.buildActivity(PaymentSummaryActivity.class).setup().get();
        runService(TotalTollCalculatorService.class);
        summary.submitPaymentAction(null);
        runService(PaymentSubmissionService.class);
        charging.stop(0);
        // The toll added during the post (id 4) must be the only unpaid row left.
        Cursor unpaid = app.getContentResolver().query(TollHistoryContentProvider.tollHistoryUri, null, "payment_id is null", null, null);
        assertEquals(1, unpaid.getCount());
        unpaid.moveToFirst();
        assertEquals(4, unpaid.getInt(unpaid.getColumnIndex("toll")));
        unpaid.close();
    }

    @Test
    public void aStalledServerEndsInARecheck() throws Exception {
        storeVehicleOwnerAndCard("AB123");
        addToll(1, 10);
        // The socket never calls accept, so the connection can sit in the backlog but no reply is
        // ever sent. The post can end only through its own timeout.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            AppConstants.paymentServerUrl = "http://127.0.0.1:" + stalled.getLocalPort() + "/";
            PaymentSummaryActivity summary = Robolectric.buildActivity(PaymentSummaryActivity.class).setup().get();
            runService(TotalTollCalculatorService.class);
            summary.submitPaymentAction(null);
            Intent intent = shadowOf(app).getNextStartedService();
            // The service is created but handled on another thread, so the test can bound the wait
            // with join.
            PaymentSubmissionService service = Robolectric.buildIntentService(PaymentSubmissionService.class, intent).create().get();
            Thread post = new Thread(() -> service.onHandleIntent(intent));
            post.start();
            // Waits up to 90 seconds for the post to give up.
            post.join(90000);
            assertFalse("the post still waits", post.isAlive());
        }
        // After the timeout the service must start itself again, carrying a transaction id so it
        // can recheck.
        Intent recheck = shadowOf(app).getNextStartedService();
        assertEquals(PaymentSubmissionService.class.getName(), recheck.getComponent().getClassName());
        assertNotNull(recheck.getStringExtra(AppConstants.transactionIdIntentExtra));
    }

    @Test
    public void theFeeIsAtLeastTheMinimum() throws Exception {
        storeVehicleOwnerAndCard("AB123");
        // Replaces the vehicle type "4" stored just above with "1".
        put(AppConstants.prefVehicleType, "1");
        addToll(2, 10); // car: 0.95, a tenth of it is below 1.29
        PaymentSummaryActivity summary = Robolectric.buildActivity(PaymentSummaryActivity.class).setup().get();
        runService(TotalTollCalculatorService.class);
        // The fee is a tenth of 0.95, about 0.10, which is below the minimum, so 1.29 is charged,
        // and 0.95 + 1.29 = 2.24.
        assertEquals("$0.95", summary.totalTollView.getText().toString());
        assertEquals("$1.29", summary.processingFeeView.getText().toString());
        assertEquals("$2.24", summary.totalAmountView.getText().toString());
    }

    /**
     * Stores every field the vehicle and billing forms require. The plate is a parameter so that a
     * test can store an empty one.
     */
    void storeVehicleOwnerAndCard(String plate) {
        put(AppConstants.prefLicensePlateState, "IL");
        put(AppConstants.prefLicensePlateType, "TRK");
        put(AppConstants.prefLicensePlate, plate);
        put(AppConstants.prefVehicleType, "4");
        put(AppConstants.prefFirstName, "Ann");
        put(AppConstants.prefLastName, "Lee");
        put(AppConstants.prefAddress1, "1 Main St");
        put(AppConstants.prefCity, "Chicago");
        put(AppConstants.prefState, "IL");
        put(AppConstants.prefZip5, "60601");
        put(AppConstants.prefEmail, "ann@example.com");
        put(AppConstants.prefPhone, "3125550100");
        put(AppConstants.prefCreditCardNumber, "4111111111111111");
        put(AppConstants.prefCreditCardSecurityCode, "123");
        put(AppConstants.prefCreditCardExpirationMonth, "4");
        put(AppConstants.prefCreditCardExpirationYear, "" + nextYear);
        put(AppConstants.prefCardholderName, "Ann Lee");
        put(AppConstants.prefBillingZip5, "60601");
    }

    void put(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the value encrypted through TollUtils, as the app does. commit writes
        // synchronously, so the next read sees it.
        TollUtils.putEncryptedString(editor, key, value);
        editor.commit();
    }

    /** An unpaid toll two days ago at the given hour of the JVM's time zone. */
    void addToll(int tollId, int hour) {
        Calendar when = Calendar.getInstance();
        // Two days back keeps the toll in the past. Only the hour changes between calls, and the
        // minute is fixed at 10.
        when.add(Calendar.DAY_OF_MONTH, -2);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, 10);
        ContentValues values = new ContentValues();
        values.put("toll", tollId);
        values.put("creation_date", when.getTimeInMillis());
        app.getContentResolver().insert(TollHistoryContentProvider.tollHistoryUri, values);
    }

    /** Runs the last started intent of the given service on this thread, as the IntentService would. */
    void runService(Class<? extends IntentService> service) {
        Intent intent;
        do {
            // Started intents for other services are taken and dropped until one for the requested
            // service turns up. If none is left, the assert fails.
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(service.getSimpleName() + " was not started", intent);
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        // create() sets the service up, but its worker thread is skipped: onHandleIntent is called
        // directly so the work finishes before the next line.
        IntentService s = Robolectric.buildIntentService(service, intent).create().get();
        // Only these two service types are handled. Any other type fails the cast.
        if (s instanceof PaymentSubmissionService) ((PaymentSubmissionService) s).onHandleIntent(intent);
        else ((TotalTollCalculatorService) s).onHandleIntent(intent);
        // Runs whatever the service posted to the main thread, so the screen shows its result.
        idle();
    }

    <T extends Activity> T next(Activity from, Class<T> cls) {
        // Idling first makes sure a pending startActivity has been recorded.
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " was not started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The new activity is built with the recorded intent, so it receives the extras the
        // earlier screen put there.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    ListView loadedList(FragmentActivity activity, int fragmentId, int rows) throws InterruptedException {
        ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId);
        // Polls up to 100 times at 20 ms, about 2 seconds, because the adapter is filled off the
        // main thread.
        for (int i = 0; i < 100 && (fragment.getListAdapter() == null || fragment.getListAdapter().getCount() < rows); i++) {
            Thread.sleep(20);
            idle();
        }
        // The count must match exactly, so extra rows fail too.
        assertEquals(rows, fragment.getListAdapter().getCount());
        return fragment.getListView();
    }

    static AlertDialog dialog(FragmentActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, fragment);
        // This is null if the fragment's dialog has not been created yet.
        return (AlertDialog) fragment.getDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs every task queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
