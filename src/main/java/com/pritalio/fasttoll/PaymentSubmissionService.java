/*
 * Submits payment for unpaid tolls on a background worker. onHandleIntent reads unpaid, not
 * overdue rows from the toll history provider, posts them with the stored vehicle, owner and card
 * settings as a URL-encoded form, and reads a colon-separated reply. A usable reply inserts a
 * payment row, then links the posted tolls to it. A retry re-sends the same intent, which by then
 * carries the transaction id, recheck count and last read row id, so a recheck posts the same
 * transaction and tolls after a 30 second wait. Handled outcomes that do not retry end in a
 * broadcast carrying a SubmissionResult.
 */
package com.pritalio.fasttoll;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class PaymentSubmissionService extends IntentService {

	/**
	 * IntentService handles queued intents one at a time on a worker thread; the name labels that
	 * thread.
	 */
	public PaymentSubmissionService() {
		super("PaymentSubmissionService");
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	/**
	 * Stores one payment row stamped with the current epoch milliseconds and returns the inserted
	 * row's URI, whose last segment is its row id.
	 */
	private Uri insertPayment(String authorizationCode, String totalCharge, String licensePlate, String vehicleType, String creditCardUsed) {
		// get content resolver
		ContentResolver resolver = getContentResolver();
		
		// insert payment data
		// get URI of inserted record
		ContentValues paymentData = new ContentValues();
		paymentData.put("auth_code",  authorizationCode);
		paymentData.put("creation_date", System.currentTimeMillis());
		paymentData.put("licence_plate", licensePlate);
		paymentData.put("vehicle_type",  vehicleType);
		paymentData.put("total_payment", totalCharge);
		paymentData.put("credit_card_used",  creditCardUsed);
		Uri paymentUri = resolver.insert(TollHistoryContentProvider.paymentHistoryUri, paymentData);
		
		// force the sending of notification
		getContentResolver().notifyChange(paymentUri, null);
		
		return paymentUri;
	}
	
	
	/**
	 * Joins the entries as key=value pairs separated by &, with each key and value URL-encoded as
	 * UTF-8, so {a="x y"} gives a=x+y. Field order follows HashMap iteration and is not fixed; an
	 * empty map gives an empty string.
	 */
	private String encodeParams(HashMap<String, String> params) throws UnsupportedEncodingException {
		StringBuilder sbParams = new StringBuilder();
	    int i = 0;
	    
	    Iterator<Entry<String, String>> it = params.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<String, String> pair = it.next();
	        
	        // i only marks the first pair, so & goes before every pair except the first.
	        if (i == 0) {
	            i = 1;
	            
	        } else {
	        	sbParams.append("&");
	        }

	        
	        sbParams.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
	        sbParams.append("=");
	        sbParams.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	    }
	    
	    return sbParams.toString();
	}
	
	
	/**
	 * Returns the whole response body as one string; any status other than 200 is thrown as an
	 * IOException whose message is the status code, and onHandleIntent handles that like a network
	 * failure.
	 */
	private String postForm(String url, HashMap<String, String> params) throws IOException {
	    URL urlObj = new URL(url);
	    HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
	    // A stalled server ends in a SocketTimeoutException, handled like any network failure.
	    urlConnection.setReadTimeout(30000 /*milliseconds*/);
	    urlConnection.setConnectTimeout(30000 /*milliseconds*/);
	    urlConnection.setRequestMethod("POST");
	    urlConnection.setDoInput(true);
	    urlConnection.setDoOutput(true);


	    // The body must be written before getResponseCode, because asking for the code sends the
	    // request and the output stream can't be used after that.
	    OutputStream os = urlConnection.getOutputStream();
   	    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	    writer.write(encodeParams(params));
	    writer.flush();
	    writer.close();
	    os.close();

	    int responseCode = urlConnection.getResponseCode();
	    
	    if (responseCode == HttpURLConnection.HTTP_OK) {
	    	String line;
	    	StringBuilder response = new StringBuilder();

	    	BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
	    	
	    	// readLine drops the line breaks, so a two-line reply A and B comes back as AB.
	    	while ((line = br.readLine()) != null) {
	    		response.append(line);
	    	}
	    	
	    	return response.toString();
	    }
	    else {
	    	throw new IOException("" + responseCode);
	    }
	}
	
	
	/**
	 * Links each unpaid toll that is not overdue to the new payment. Overdue tolls keep a null
	 * payment_id because they were left out of the post, and so do tolls recorded after it, whose
	 * row ids are above lastTollRowId.
	 */
	private void applyPaymentToTolls(long paymentId, TollRates.VehicleType vehicleType, long lastTollRowId) {
		ContentResolver resolver = getContentResolver();
		
		// Re-reads the unpaid rows instead of reusing the cursor from onHandleIntent; the same row
		// limit and overdue test then pick which rows get linked.
		Cursor cursor = resolver.query(TollHistoryContentProvider.tollHistoryUri, 
				new String[] {"_id",
							  "toll", 
							  "creation_date",
							  "payment_id" },
				    		  "payment_id is null",
				    		  null, 
				    		  null); // no need to sort
		
		while (cursor.moveToNext()) {
			int tollId = cursor.getInt(cursor.getColumnIndex("toll"));
			
			long creationDateInMilliseconds = cursor.getLong(cursor.getColumnIndex("creation_date"));
			Date creationDate = new Date(creationDateInMilliseconds);
			
			if (!TollUtils.isOverdue(creationDate) && cursor.getLong(cursor.getColumnIndex("_id")) <= lastTollRowId) { // apply payment
				ContentValues data = new ContentValues();
		 		data.put("payment_id",   paymentId);
		 		
		 		// Toll locations are loaded from the application for each matched row; the row's
		 		// rates give the price for this vehicle type at the toll's creation time.
		 		Toll toll = TollUtils.findTollById(((FastTollApp) getApplication()).loadTollLocations(), tollId);
		 		data.put("price_paid",  toll.rates.getRate(vehicleType, creationDateInMilliseconds));
		 				 		     		
		 		// Each row is updated through its own item URI built from its _id.
		 		Uri uri = ContentUris.withAppendedId(TollHistoryContentProvider.tollHistoryUri, cursor.getLong(cursor.getColumnIndex("_id")));
		 		resolver.update(uri, data, null, null);
			}
		}
		
		cursor.close();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs once per started intent. A retry passes this same intent, with the extras added
		// below, to startService, so the next run sees them.
		AppConstants.SubmissionResult submissionResult;
		
		HashMap<String, String> postData = new HashMap<String, String>();
		
		// MODE_MULTI_PROCESS has the preferences reloaded if another process changed them.
		SharedPreferences settings = getSharedPreferences(AppConstants.sharedPreferencesFile, Context.MODE_MULTI_PROCESS);
		
		// Defaults to 1 when absent, and it is written only on rechecks, so the first two runs
		// both read 1. With the limit recheckNumber < 4, the runs read 1, 1, 2, 3 and 4, and a
		// failing fifth run reports UnrecoverableFailure: one post plus up to four rechecks.
		int recheckNumber = intent.getIntExtra(AppConstants.recheckNumberIntentExtra, 1);
		
		String transactionId = intent.getStringExtra(AppConstants.transactionIdIntentExtra);
		// No id means a first submission: the current time in milliseconds becomes the transaction
		// id and is put in the intent, so every retry posts the same txId.
		if (transactionId == null || transactionId.isEmpty()) {
			transactionId = new Long(System.currentTimeMillis())
														.toString();
														
			intent.putExtra(AppConstants.transactionIdIntentExtra, transactionId);
															
		} else { // this is a recheck of previous payment
			// A recheck waits 30 seconds on the worker thread before posting again; an interrupt
			// only ends the wait early.
			try {
				Thread.sleep(30000);
				
			} catch (InterruptedException e) {}
			
			// Stores the incremented count for the next retry, while this run keeps the value read
			// above.
			intent.putExtra(AppConstants.recheckNumberIntentExtra, recheckNumber + 1);
			
			// Only rechecks send action=recheck; a first post has no action field.
			postData.put("action", "recheck");
		}
		
		Intent broadcastIntent = new Intent(AppConstants.paymentSubmissionUpdateIntent);

		// total expected toll
		BigDecimal totalExpectedToll = ((BigDecimal) intent.getSerializableExtra(AppConstants.totalExpectedTollIntentExtra)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
		
		// processing fee
		BigDecimal feeAmount = ((BigDecimal) intent.getSerializableExtra(AppConstants.processingFeeAmountIntentExtra)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
		
		postData.put("txId", transactionId);
		postData.put("feeAmount", feeAmount.toString());
		postData.put("expectedAmount", totalExpectedToll.toString());
		// Sent as 1 or 0, and as 0 when the preference was never set.
		postData.put("overrideDifferenceInPrice", settings.getBoolean(AppConstants.prefOverrideDifferenceInPrice, /*defaultValue*/ false) ? "1" : "0");
		
		// target: vehicle
		postData.put("licensePlateState", 	   TollUtils.getStoredString(settings, AppConstants.prefLicensePlateState));
		postData.put("licensePlateType",	   TollUtils.getStoredString(settings, AppConstants.prefLicensePlateType));
		postData.put("licensePlate",		   TollUtils.getStoredString(settings, AppConstants.prefLicensePlate));

		postData.put("vehicleType",        TollUtils.getStoredString(settings, AppConstants.prefVehicleType));
		
		// owner info
		postData.put("firstName",          TollUtils.getStoredString(settings, AppConstants.prefFirstName));
		postData.put("middleInitial",      TollUtils.getStoredString(settings, AppConstants.prefMiddleInitial));
		postData.put("lastName",           TollUtils.getStoredString(settings, AppConstants.prefLastName));
		postData.put("address1",           TollUtils.getStoredString(settings, AppConstants.prefAddress1));
		postData.put("address2",           TollUtils.getStoredString(settings, AppConstants.prefAddress2));
		postData.put("city",           	   TollUtils.getStoredString(settings, AppConstants.prefCity));
		postData.put("state",           	   TollUtils.getStoredString(settings, AppConstants.prefState));
		postData.put("zip5",               TollUtils.getStoredString(settings, AppConstants.prefZip5));
		postData.put("zip4",               TollUtils.getStoredString(settings, AppConstants.prefZip4));
		postData.put("email",           	   TollUtils.getStoredString(settings, AppConstants.prefEmail));
		postData.put("phone",           	   TollUtils.getStoredString(settings, AppConstants.prefPhone));
		postData.put("company",            TollUtils.getStoredString(settings, AppConstants.prefCompany));

		// billing (credit card)
		postData.put("creditCardNumber",   TollUtils.getStoredString(settings, AppConstants.prefCreditCardNumber));
		postData.put("cretidCardSecurityCode",   TollUtils.getStoredString(settings, AppConstants.prefCreditCardSecurityCode));
		postData.put("creditCardExpirationMonth",   TollUtils.getStoredString(settings, AppConstants.prefCreditCardExpirationMonth));
		postData.put("creditCardExpriationYear",   TollUtils.getStoredString(settings, AppConstants.prefCreditCardExpirationYear));
		postData.put("cardholderName",     TollUtils.getStoredString(settings, AppConstants.prefCardholderName));
		postData.put("billingZip5",        TollUtils.getStoredString(settings, AppConstants.prefBillingZip5));
		
		// unpaid tolls
		ContentResolver resolver = getContentResolver();	
		// A recheck posts only the tolls that the first run read, the rows up to this id.
		long lastTollRowId = intent.getLongExtra(AppConstants.lastTollRowIdIntentExtra, Long.MAX_VALUE);
	
		// The cursor has no set order, so tolls are numbered in whatever order the provider
		// returns them.
		Cursor cursor = resolver.query(TollHistoryContentProvider.tollHistoryUri, 
										new String[] {"_id",
													  "toll", 
													  "creation_date",
													  "payment_id" },
								    		  		"payment_id is null",
								    		  		null, 
								    		  		null); // no need to sort

		int i = 0;
		boolean atLeastOneTollDateIsOverdue = false;
		boolean atLeastOneTollDateIsCorrect = false;
		long lastReadRowId = 0;
		// Rows above the limit are skipped. Every other row, overdue or not, can raise
		// lastReadRowId, but only rows that are not overdue are numbered 1, 2, 3 and posted as
		// plazaId1, date1, time1, amPm1 and so on.
		while (cursor.moveToNext()) {
			long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
			if (rowId > lastTollRowId)
				continue;
			lastReadRowId = Math.max(lastReadRowId, rowId);
			int tollId = cursor.getInt(cursor.getColumnIndex("toll"));
			// The Toll's tollwayId is posted as the plaza id; the toll locations are loaded from
			// the application for each row.
			Toll toll = TollUtils.findTollById(((FastTollApp) getApplication()).loadTollLocations(), tollId);
			String plazaId = toll.tollwayId;
			
			long creationDateInMilliseconds = cursor.getLong(cursor.getColumnIndex("creation_date"));
			Date creationDate = new Date(creationDateInMilliseconds);
			
			if (!TollUtils.isOverdue(creationDate)) {
				i++;
        		// Date as MM/dd/yyyy and hour as h, from 1 to 12 with no leading zero.
        		String dateString = TollUtils.newChicagoDateFormat("MM/dd/yyyy").format(creationDate);
        		String timeString = TollUtils.newChicagoDateFormat("h").format(creationDate);
        		
        		// minutes are rounded down to a quarter of an hour
        		String minuteString = TollUtils.newChicagoDateFormat("mm").format(creationDate);
        		int minutes = Integer.valueOf(minuteString);
        		// For example, 37 minutes becomes 30 and 7 becomes 0, so a toll at 2:37 PM is
        		// posted with time 2:30 and the a-pattern marker PM.
        		if (minutes < 15)
        			minutes = 0;
        		else if (minutes < 30)
        			minutes = 15;
        		else if (minutes < 45)
        			minutes = 30;
        		else
        			minutes = 45;
        		// Zero needs an explicit "00", because 15, 30 and 45 already have two digits.
        		minuteString = "" + (minutes == 0 ? "00" : minutes);
        		timeString += ":" + minuteString;
        		
        		String amPmString = TollUtils.newChicagoDateFormat("a").format(creationDate);
				
        		postData.put("plazaId" + i, 	plazaId);
        		
        		postData.put("date" + i, dateString);
	        			     
        		postData.put("time" + i, timeString);
        		
        		postData.put("amPm" + i, amPmString);
				atLeastOneTollDateIsCorrect = true;
				
			} else { // overdue -- don't count
				atLeastOneTollDateIsOverdue = true;
			}
		} // while
		cursor.close();
		// Stored so that a recheck posts the same rows, and passed on to applyPaymentToTolls; it
		// stays 0 when no unpaid row was read.
		intent.putExtra(AppConstants.lastTollRowIdIntentExtra, lastReadRowId);
		
		// Counts only the posted tolls, which are the ones not overdue.
		postData.put("numberOfTolls", "" + i);
		// Nothing is posted when no toll is payable, which includes the case where every unpaid
		// toll is overdue.
		if (i == 0) {
		  /*
	       * have checked that no tolls require payment
	       */
			submissionResult = AppConstants.SubmissionResult.NoCurrentTolls;
			broadcastIntent.putExtra(AppConstants.paymentSubmissionUpdateIntentExtra, submissionResult);
			sendBroadcast(broadcastIntent);
			return;
		}
		
		try {
			// Network errors, timeouts and non-200 replies all arrive as IOException in the catch
			// below.
			String str = postForm(AppConstants.paymentServerUrl, postData);
			
			if (AppConstants.debug) {
				try {
					// card data is left out of the log
					HashMap<String, String> loggedData = new HashMap<String, String>(postData);
					loggedData.remove("creditCardNumber");
					loggedData.remove("cretidCardSecurityCode");
					Log.d("PaymentSubmissionSvc", "post: [" + encodeParams(loggedData) + "]");
				} catch (Exception e) {}
				
				Log.d("PaymentSubmissionSvc", "reponse: [" + str + "]");
			}
		    
		    // The reply is split on colons: elements[0] is a status word, and on the payment path
		    // elements[1] is the authorization code and elements[2] the total charge. A three-part
		    // reply with AB12 and 10.5 after the status gives code AB12 and a charge of 10.50.
		    String[] elements = str.split(":");
		    // Each of these four status words maps to the SubmissionResult of the same name and
		    // ends at the shared broadcast below.
		    if (elements[0].equals("UnrecoverableFailure")) {
				submissionResult = AppConstants.SubmissionResult.UnrecoverableFailure;

		    } else
		    if (elements[0].equals("VehicleInformationInputDataIncorrect")) {
				submissionResult = AppConstants.SubmissionResult.VehicleInformationInputDataIncorrect;

		    } else
		    if (elements[0].equals("OwnerInformationInputDataIncorrect")) {
				submissionResult = AppConstants.SubmissionResult.OwnerInformationInputDataIncorrect;

		    } else
		    if  (elements[0].equals("BillingInformationSubmitFailure")) {
				submissionResult = AppConstants.SubmissionResult.BillingInformationSubmitFailure;

		    } else
		    if  	   (elements[0].equals("TotalAmountDifferentFromLocallyCalculated")) {
		    	
		    	// The server's total goes back in actualTollIntentExtra. It is null when
		    	// elements[1] doesn't parse as a number, and no payment is stored in either case.
		    	BigDecimal totalCharge = null;
				try {
					totalCharge = new BigDecimal(elements[1]);
					
					
				} catch (NumberFormatException e) {}
		    	
				if (totalCharge == null) { 
					if (AppConstants.debug) {
						Log.d("PaymentSubmissionSvc", "[https://payments.example/post_payment.php] content incorrect -- can't parse out the Total Charge. Instead parsed out the following: [" + elements[1] + "] from: ");
		    		
						String[] lines = str.split("\n");
						for (String line : lines) {
							Log.d("PaymentSubmissionSvc", line);
						}
					}
				}

				submissionResult = AppConstants.SubmissionResult.TotalAmountDifferentFromLocallyCalculated;
				broadcastIntent.putExtra(AppConstants.paymentSubmissionUpdateIntentExtra, submissionResult);
		    	broadcastIntent.putExtra(AppConstants.actualTollIntentExtra, totalCharge);
		    	sendBroadcast(broadcastIntent);
		    	return;

		    } 
		    	else
		    	if  (!elements[0].equals("FinalSubmissionFailed")) {
		    		// Any status not matched above, other than FinalSubmissionFailed, lands here.
		    		// DisplayCustomMessage forwards only the text between the first and second
		    		// colons, so a message containing a colon is cut short.
		    		if (elements[0].equals("DisplayCustomMessage")) {
		    			submissionResult = AppConstants.SubmissionResult.DisplayCustomMessage;
		    			broadcastIntent.putExtra(AppConstants.paymentSubmissionUpdateIntentExtra, submissionResult);
		    			
		    			if (elements.length > 1) {
		    				broadcastIntent.putExtra(AppConstants.paymentSubmissionCustomMessageIntentExtra, elements[1]);
		    			}
		    			
		    			sendBroadcast(broadcastIntent);
		    			return;
		    		}
		    	        
					// Any other status with fewer than three parts is treated as not settled yet
					// and is retried within the recheck limit.
					if (elements.length < 3) {
						if (recheckNumber < 4) {
							startService(intent); // send the same intent as before -- will recheck
							
						} else {
							submissionResult = AppConstants.SubmissionResult.UnrecoverableFailure;
							broadcastIntent.putExtra(AppConstants.paymentSubmissionUpdateIntentExtra, submissionResult);
							sendBroadcast(broadcastIntent);
						}
						
						return;
					}

		    	String authorizationCode = elements[1];

				// An empty code, as in a reply with nothing between its first two colons, ends
				// with FinalSubmissionFailed and no retry.
				if (authorizationCode == null || authorizationCode.length() == 0) { 
					if (AppConstants.debug) {
						Log.d("PaymentSubmissionSvc", "Error parsing out the authorization code");
					}
					
					submissionResult = AppConstants.SubmissionResult.FinalSubmissionFailed;
					broadcastIntent.putExtra(AppConstants.paymentSubmissionUpdateIntentExtra, submissionResult);
					sendBroadcast(broadcastIntent);
					
					return;
				}
		    	
				BigDecimal totalCharge = null;
				try {
					totalCharge = new BigDecimal(elements[2]);
					
					
				} catch (NumberFormatException e) {}
		    	
				// A charge that doesn't parse is retried like a short reply rather than failed
				// outright.
				if (totalCharge == null) { 
					if (AppConstants.debug) {
						Log.d("PaymentSubmissionSvc", "[https://payments.example/post_payment.php] content incorrect -- can't parse out the Total Charge. Instead parsed out the following: [" + elements[1] + "] from: ");
		    		
						String[] lines = str.split("\n");
						for (String line : lines) {
							Log.d("PaymentSubmissionSvc", line);
						}
					}
					
					if (recheckNumber < 4) {
						startService(intent); // send the same intent as before -- will recheck
						
					} else {
						submissionResult = AppConstants.SubmissionResult.UnrecoverableFailure;
						broadcastIntent.putExtra(AppConstants.paymentSubmissionUpdateIntentExtra, submissionResult);
						sendBroadcast(broadcastIntent);						
					}
		    	
					return;
				}
				else {
					// Saved rounded half-even to two places, so 10.5 is stored as 10.50.
					totalCharge = totalCharge.setScale(2, BigDecimal.ROUND_HALF_EVEN);
				}
		    	
		    	// Must run before applyPaymentToTolls, because the new row id links the tolls.
		    	// Only the card number as passed through TollUtils.maskNumber is stored.
		    	long paymentId = ContentUris.parseId(insertPayment(authorizationCode,
		    													  totalCharge.toString(),
		    													  TollUtils.getStoredString(settings, AppConstants.prefLicensePlate),
		    													  TollUtils.getStoredString(settings, AppConstants.prefVehicleType),
		    													  TollUtils.maskNumber(TollUtils.getStoredString(settings, AppConstants.prefCreditCardNumber))));
		    	
		    	// The stored vehicle type string is converted for the rate lookup, and the row
		    	// limit is the same one the post used.
		    	applyPaymentToTolls(paymentId, TollUtils.getVehicleType(TollUtils.getStoredString(settings, AppConstants.prefVehicleType)), lastReadRowId);
		    	
				// Overdue tolls stay unpaid, so success is reported as SuccessContainsOverdueTolls
				// when any unpaid overdue toll was read.
				submissionResult = atLeastOneTollDateIsOverdue ? AppConstants.SubmissionResult.SuccessContainsOverdueTolls : AppConstants.SubmissionResult.Success;
		    } else {
				// FinalSubmissionFailed from the server ends the run without a retry.
				submissionResult = AppConstants.SubmissionResult.FinalSubmissionFailed;
		    }

		} catch (IOException e) {
			if (AppConstants.debug) {
				Log.d("HTTP", "exception = " + e.toString());
			}
			
	    	// network activity failed -- if network available then retry
	    	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    	// A retry is made only while a connection is active; with no connection the run
	    	// reports NoNetworkConnection and stops.
	    	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    	if (networkInfo != null && networkInfo.isConnected()) {
	    		if (recheckNumber < 4) {
	    			startService(intent); // send the same intent as before -- will recheck
					
				} else {
					submissionResult = AppConstants.SubmissionResult.UnrecoverableFailure;
					broadcastIntent.putExtra(AppConstants.paymentSubmissionUpdateIntentExtra, submissionResult);
					sendBroadcast(broadcastIntent);						
				}
	    		
	    		return;
	    	}
	    	
	    	// no network
			submissionResult = AppConstants.SubmissionResult.NoNetworkConnection;
		} // catch
		
		
		// Reached by the outcomes that set submissionResult without returning: the four failure
		// statuses matched first, both success results, FinalSubmissionFailed and
		// NoNetworkConnection.
		broadcastIntent.putExtra(AppConstants.paymentSubmissionUpdateIntentExtra, submissionResult);
		sendBroadcast(broadcastIntent);
	} // onHandleIntent
	
} // IntentService
