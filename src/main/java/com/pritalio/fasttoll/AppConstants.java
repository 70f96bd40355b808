/*
 * Shared string names for the app's intent actions, intent extras, shared-preference keys and
 * files, plus two boolean flags and an enum of payment submission outcomes. Except for the two
 * flags, every field is a non-final static String, so none is a compile-time constant: each can be
 * reassigned at run time and cannot serve as a switch case label. The sender and receiver of an
 * intent, and the writer and reader of a preference, must use the same field for the names to
 * match.
 */
package com.pritalio.fasttoll;

public class AppConstants {

    /**
     * Boxed Boolean rather than boolean; using it in a condition unboxes it, which cannot fail
     * since it is final and non-null.
     */
    public final static Boolean debug = false;

    public final static Boolean gpsSleepEnabled = true;

    /**
     * Endpoint that payment data is posted to, over HTTPS.
     */
    public static String paymentServerUrl = "https://payments.example/post_payment.php";

    /**
     * Intent actions and extra keys are prefixed with the Java package name, which keeps them
     * apart from other apps' names.
     */
    public static String locationDataKey = "com.pritalio.fasttoll.location_data_key";

    public static String locationChangedIntent = "com.pritalio.fasttoll.location_changed_intent";

    public static String totalTollUpdateIntent = "com.pritalio.fasttoll.total_toll_update_intent";

    public static String gpsStoppedIntent = "com.pritalio.fasttoll.gps_stopped_intent";

    public static String paymentSubmissionUpdateIntent = "com.pritalio.fasttoll.payment_submission_update_intent";

    public static String totalTollKey = "com.pritalio.fasttoll.total_toll_key";

    public static String hasUnpaidTollsKey = "com.pritalio.fasttoll.has_unpaid_tolls_key";

    public static String hasOverdueTollsKey = "com.pritalio.fasttoll.has_overdue_tolls_key";

    public static String paymentId = "com.pritalio.fasttoll.payment_id";

    public static String totalExpectedTollIntentExtra = "com.pritalio.fasttoll.total_exptected_toll_intent_extra";

    public static String processingFeeAmountIntentExtra = "com.pritalio.fasttoll.processing_fee_amount_intent_extra";

    public static String paymentSubmissionUpdateIntentExtra = "com.pritalio.fasttoll.payment_submission_update_intent_extra";

    public static String paymentSubmissionCustomMessageIntentExtra = "com.pritalio.fasttoll.payment_submission_custom_message_intent_extra";

    public static String actualTollIntentExtra = "com.pritalio.fasttoll.actual_toll_intent_extra";

    public static String obfuscateCreditCardIntentExtra = "com.pritalio.fasttoll.obfuscate_credit_card_intent_extra";

    public static String reminderAlarmIntent = "com.pritalio.fasttoll.reminder_alarm_intent";

    /**
     * These extra keys use upper-case suffixes, unlike the ones above; only exact matching
     * matters, so the put and the get must use the same field.
     */
    public static String gpsWakeupTimeIntentExtra = "com.pritalio.fasttoll.GPS_WAKEUP_TIME_INTENT_EXTRA";

    public static String gpsSleepWakeupIntent = "com.pritalio.fasttoll.GPS_SLEEP_WAKEUP_INTENT";

    public static String finishedProcessingLocationUpdateIntentExtra = "com.pritalio.fasttoll.FINISHED_PROCESSING_LOCATION_UPDATE_INTENT_EXTRA";

    public static String transactionIdIntentExtra = "com.pritalio.fasttoll.TRANSACTION_ID_INTENT_EXTRA";

    public static String recheckNumberIntentExtra = "com.pritalio.fasttoll.RECHECK_NUMBER_INTENT_EXTRA";

    public static String lastTollRowIdIntentExtra = "com.pritalio.fasttoll.LAST_TOLL_ROW_ID_INTENT_EXTRA";

    /**
     * Preference keys. TollUtils.getDecryptedString looks these names up as given for cleartext
     * entries, while TollUtils.putEncryptedString stores under the MD5 hex digest of the name, so
     * renaming a key orphans both forms of the stored value.
     */
    public static String prefLicensePlateState = "PREF_LICENSE_PLATE_STATE";

    public static String prefLicensePlateType = "PREF_LICENSE_PLATE_TYPE";

    public static String prefLicensePlate = "PREF_LICENSE_PLATE";

    public static String prefVehicleType = "PREF_VEHICLE_TYPE";

    public static String prefPhone = "PREF_PHONE";

    public static String prefCompany = "PREF_COMPANY";

    public static String prefFirstName = "PREF_FIRST_NAME";

    public static String prefMiddleInitial = "PREF_MIDDLE_INITIAL";

    public static String prefLastName = "PREF_LAST_NAME";

    public static String prefAddress1 = "PREF_ADDRESS1";

    public static String prefAddress2 = "PREF_ADDRESS2";

    public static String prefCity = "PREF_CITY";

    public static String prefState = "PREF_STATE";

    public static String prefZip5 = "PREF_ZIP5";

    public static String prefZip4 = "PREF_ZIP4";

    public static String prefEmail = "PREF_EMAIL";

    public static String prefCardholderName = "PREF_CARDHOLDER_NAME";

    public static String prefBillingZip5 = "PREF_BILLING_ZIP5";

    public static String prefCreditCardNumber = "PREF_CREDIT_CARD_NUMBER";

    public static String prefCreditCardSecurityCode = "PREF_CREDIT_CARD_SECURITY_CODE";

    public static String prefCreditCardExpirationMonth = "PREF_CREDIT_CARD_EXPIRATION_MONTH";

    public static String prefCreditCardExpirationYear = "PREF_CREDIT_CARD_EXPIRATION_YEAR";

    public static String prefOverrideDifferenceInPrice = "PREF_OVERRIDE_DIFFERENCE_IN_PRICE";

    public static String prefLocationUpdatesActive = "PREF_LOCATION_UPDATES_ACTIVE";

    /**
     * Name of a preferences file, as opposed to a key inside one.
     */
    public static String sharedPreferencesFile = "pritalio_shared_preferences_file";

    public static String locationChangedCache = "pritalio_location_changed_cache";

    public static String prefNextLocationAreaUpdateTime = "PREF_NEXT_LOCATION_AREA_UPDATE_TIME";

    public static String prefNextLocationAreaPointOffset = "PREF_NEXT_LOCATION_AREA_POINT_OFFSET";

    public static String prefLastPreferencesRefreshTime = "PREF_LAST_PREFERENCES_REFRESH_TIME";

    public static String prefLastLocationId = "PREF_LAST_LOCATION_ID";

    public static String prefLastLocationUpdateTime = "PREF_LAST_LOCATION_UPDATE_TIME";

    /**
     * Package-private, so only code in this package can name these outcomes; they range from full
     * success through specific input or submission failures to a missing network connection.
     */
    enum SubmissionResult {
        Success, UnrecoverableFailure,
        VehicleInformationInputDataIncorrect, OwnerInformationInputDataIncorrect, BillingInformationSubmitFailure, TotalAmountDifferentFromLocallyCalculated, FinalSubmissionFailed,
        NoCurrentTolls, SuccessContainsOverdueTolls, DisplayCustomMessage, NoNetworkConnection
    }

}
