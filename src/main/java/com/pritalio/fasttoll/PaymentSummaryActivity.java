/*
 * Shows the plate and the toll, processing-fee and total amounts for a pending payment, and
 * submits that payment. Each resume registers totalTollReceiver and starts
 * TotalTollCalculatorService; the broadcast that answers sets totalTollAmount and hasOverdueTolls,
 * and the fee is then computed and the views are filled. Submitting sends those two amounts to
 * PaymentSubmissionService and shows a ProgressFragment kept in progressDialog. The service's
 * result broadcast reaches submissionResultReceiver, which is registered from onCreate to
 * onDestroy; it dismisses the progress and shows one of the nested dialog fragments that lead to
 * another screen. YesNoDialogFragment and OverdueTollsDialogFragment cast their host to this class
 * to reach progressDialog and submitPayment, so they work only inside it.
 */
package com.pritalio.fasttoll;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.math.BigDecimal;

public class PaymentSummaryActivity extends FragmentActivity {
	TextView vehiclePlateView ;
	TextView vehicleStateView ;
	TextView totalTollView;
	TextView processingFeeView;
	TextView totalAmountView;
	Button submitButton;
	
	/**
	 * Shared with YesNoDialogFragment, which replaces it when it resubmits.
	 * submissionResultReceiver dismisses whichever instance is stored here, and the field stays
	 * null until the first submission.
	 */
	ProgressFragment progressDialog = null;
	
	/**
	 * Both amounts start at zero, so a submit before any total broadcast arrives sends zero
	 * amounts; totalTollReceiver overwrites both on each broadcast.
	 */
	BigDecimal totalTollAmount = BigDecimal.ZERO;
	BigDecimal processingFee = BigDecimal.ZERO;
	/**
	 * Set from each total broadcast; when true, submitting first shows OverdueTollsDialogFragment
	 * instead of going straight to the service.
	 */
	boolean hasOverdueTolls = false;
	/** A submission result that came while the screen was stopped; onResume shows it. */
	Intent pendingSubmissionResult = null;

    /**
     * Registered only between onResume and onPause. The fee is recomputed here rather than read
     * from the broadcast, and the values stored in the fields are the ones submitPayment later
     * sends, so what is shown and what is submitted match.
     */
    private BroadcastReceiver totalTollReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The total arrives as a serialized BigDecimal extra, and the overdue flag defaults to
        	// false when the extra is missing.
        	totalTollAmount =  (BigDecimal)intent.getSerializableExtra(AppConstants.totalTollKey);
        	hasOverdueTolls = intent.getBooleanExtra(AppConstants.hasOverdueTollsKey, false);
        	processingFee = calculateProcessingFee(totalTollAmount);
        	updateTotals(totalTollAmount,processingFee);
        }
    };
    
    /**
     * The fee is ten percent of the total, raised to a minimum of about 1.29. For a total of 30
     * the product, about 3.00, is kept; for a total of 5 the product, about 0.50, is below the
     * minimum and is replaced by it. The multiplier and the minimum are built from double and
     * float literals, so the returned value has many decimal places, and callers round it to cents
     * for display.
     */
    private BigDecimal calculateProcessingFee(BigDecimal total){
    	BigDecimal fee =  (total.multiply(new BigDecimal(0.1)));
    	// the fee never goes below the minimum amount
    	if(fee.compareTo(new BigDecimal(1.29f)) == -1)
    		fee = new BigDecimal(1.29f);
    	return fee;
    }
    
    /**
     * Disables the button first so a second tap cannot start a parallel submission, then shows a
     * progress dialog the user cannot cancel. The button is enabled again only in onCreate.
     */
    private void submitPayment(){
    	submitButton.setEnabled(false);
    	progressDialog = ProgressFragment.newInstance();
        progressDialog.setCancelable(false);
        progressDialog.show(getSupportFragmentManager(), "progressDialog"); 
    	
        // The service gets the totals as extras, and its answer comes back only as a
        // paymentSubmissionUpdateIntent broadcast to submissionResultReceiver.
        Intent intent = new Intent(this, PaymentSubmissionService.class);
        intent.putExtra(AppConstants.totalExpectedTollIntentExtra, totalTollAmount);
        intent.putExtra(AppConstants.processingFeeAmountIntentExtra, processingFee);
        startService(intent);        
    }
    
    /**
     * Entry point for the submit button. With overdue tolls, the dialog's Continue button calls
     * submitPayment, so both branches end in the same submission.
     */
    public void submitPaymentAction(View v){
    	if(hasOverdueTolls){
    		OverdueTollsDialogFragment.newInstance().show(getSupportFragmentManager(), "overduetollsInfo");
    	}else{
    		submitPayment();
    	}   	       	
    }
    
    /**
     * Rereads the plate and both states from shared preferences on each call instead of caching
     * them, so changes saved elsewhere show on the next total broadcast. Amounts are rounded
     * half-even to cents only for display, and the total is added before rounding: parts 2.005 and
     * 1.305 show as $2.00 and $1.30, while their sum 3.310 shows as $3.31.
     */
    private void updateTotals(BigDecimal totalAmount, BigDecimal processingFee){
        SharedPreferences settings = this.getSharedPreferences(AppConstants.sharedPreferencesFile, Context.MODE_MULTI_PROCESS);

        vehiclePlateView.setText(TollUtils.getStoredString(settings, AppConstants.prefLicensePlate));
        String plateState = TollUtils.getStoredString(settings, AppConstants.prefLicensePlateState);
        vehicleStateView.setText(" (" + plateState + ")");
        String prefState = TollUtils.getStoredString(settings, AppConstants.prefState);
        // if 'state of license plate' does not match vehicle's registration state - show in orange color
    	if(!plateState.equals(prefState)){	    		
    		vehicleStateView.setTextColor(getResources().getColor(R.color.orange));
    	}
    	totalTollView.setText("$"+totalAmount.setScale(2, BigDecimal.ROUND_HALF_EVEN));
    	processingFeeView.setText("$"+processingFee.setScale(2, BigDecimal.ROUND_HALF_EVEN));
    	BigDecimal total = totalAmount.add(processingFee);
    	totalAmountView.setText("$"+total.setScale(2, BigDecimal.ROUND_HALF_EVEN));
    	
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);       
        
     // Inflate our UI from its XML layout description.
        setContentView(R.layout.payment_summary_info);
        
        vehiclePlateView =  (TextView)findViewById(R.id.vehicle_plate_final_payment);
        vehicleStateView =  (TextView)findViewById(R.id.vehicle_state_final_payment);
        totalTollView = (TextView)findViewById(R.id.total_toll_final_payment_amount);
        processingFeeView = (TextView)findViewById(R.id.processing_fee_amount);
    	totalAmountView = (TextView)findViewById(R.id.total_amount);
    	submitButton = (Button) this.findViewById(R.id.buttonSubmitPayment);
    	submitButton.setEnabled(true);
        submitButton.setTextColor(getResources().getColorStateList(R.color.button_background_colors));
        // Listens until onDestroy, so a result sent while the screen is paused or stopped is kept.
        registerAppReceiver(submissionResultReceiver, new IntentFilter(AppConstants.paymentSubmissionUpdateIntent));
    }
    
   @Override
    public void onDestroy() { 
        super.onDestroy();
        // Pairs with the registration in onCreate; a result broadcast that arrives after this
        // point does not reach this instance.
        this.unregisterReceiver(submissionResultReceiver);
    }
    
    public void onPause() {
        super.onPause();
        // This must stay paired with the registration in onResume, since unregistering a receiver
        // that is not registered throws IllegalArgumentException. Totals sent while paused are
        // not received.
        this.unregisterReceiver(totalTollReceiver);
    }

    public void onResume() { 
        super.onResume();
        
        registerAppReceiver(totalTollReceiver, new IntentFilter(AppConstants.totalTollUpdateIntent));
        // A result held back while the state was saved is replayed through the same receiver. The
        // field is cleared first, so the replay, which stores it again if the state is still
        // saved, is not repeated on the next resume.
        if (pendingSubmissionResult != null) {
            Intent result = pendingSubmissionResult;
            pendingSubmissionResult = null;
            submissionResultReceiver.onReceive(this, result);
        }
        
        // The receiver is registered above before this start, so the total broadcast cannot
        // arrive before totalTollReceiver listens. The totals are recalculated on every
        // resume.
        this.startService(new Intent(this, TotalTollCalculatorService.class));                               
    }
    
    /**
     * From API 33 the export flag is available, and RECEIVER_NOT_EXPORTED keeps other apps from
     * delivering these actions here; older versions lack the flag, so the two-argument form is
     * used.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
     
    /**
     * Success dialog whose arguments travel in a Bundle, so a fragment the framework rebuilds, for
     * example after rotation, gets the same title, message, target and rate option.
     */
    public static class SuccessDialogFragment extends DialogFragment{
    	public static SuccessDialogFragment newInstance(String title, String message, Intent intent, boolean showRateApp){
    		SuccessDialogFragment frag = new SuccessDialogFragment();
    		frag.setCancelable(false);
    		
    		Bundle args = new Bundle();
		    args.putParcelable("positiveIntent", intent);
		    args.putString("title", title);
		    args.putString("message", message);
		    args.putBoolean("showRateApp", showRateApp);
		    
		    frag.setArguments(args);
		    
		    return frag;
    	}
    	
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	// Reads the same keys newInstance stored; the intent is final so the click listeners
        	// below can use it.
        	final Intent positiveIntent = (Intent)getArguments().getParcelable("positiveIntent");
    		String title = getArguments().getString("title");
    		String message = getArguments().getString("message");
    		boolean showRateApp = getArguments().getBoolean("showRateApp");
    		
    		// With the rate option, the positive button reads as done, since the neutral button
    		// offers rating.
    		int okButtonLabel = showRateApp ? R.string.done : android.R.string.ok;
        	
    		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
    		dialog.setTitle(title).setMessage(message).setPositiveButton(okButtonLabel, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){
                	if(positiveIntent != null){
            			// NEW_TASK with CLEAR_TASK starts the target as the root of a fresh task
            			// and removes this screen and everything under it from the back stack.
            			// With a null intent the button only closes the dialog.
            			positiveIntent.setFlags(positiveIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            			SuccessDialogFragment.this.startActivity(positiveIntent);
            			
            			SuccessDialogFragment.this.getActivity().finish();
                	}                	
                }})
            .setIcon(android.R.drawable.ic_dialog_info);
    		
    		// The rate button also moves to the target screen before opening the store, so leaving
    		// the store lands there. It uses positiveIntent without the null check used above, and
    		// the only caller passing true, the Success case, always supplies a target.
    		if(showRateApp){
    			dialog.setNeutralButton(R.string.rateApp, new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int id){    	    		
	        			positiveIntent.setFlags(positiveIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	            		SuccessDialogFragment.this.startActivity(positiveIntent);
	            						                						            		
	                	Uri uri = Uri.parse("market://details?id="+SuccessDialogFragment.this.getActivity().getApplicationContext().getPackageName());
	                	Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);               
	                	// NO_HISTORY keeps the store page out of the back stack, and MULTIPLE_TASK
	                	// with NEW_DOCUMENT opens it in a task of its own.
	                	rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
	                	
	                	try {
	                		SuccessDialogFragment.this.startActivity(rateAppIntent);
	                	} catch (ActivityNotFoundException e) {
	                		SuccessDialogFragment.this.startActivity(new Intent(Intent.ACTION_VIEW,
	                				Uri.parse("http://play.google.com/store/apps/details?id=" + SuccessDialogFragment.this.getActivity().getApplicationContext().getPackageName())));
	                	}
	                	
	                	SuccessDialogFragment.this.getActivity().finish();
	                }});
    		}
    		
    		AlertDialog alertDialog = dialog.create();
    		// Together with setCancelable(false) on the fragment, this leaves the buttons as the
    		// only way to close the dialog.
    		alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        }
    }
    
    /**
     * One-button error dialog: OK opens the given screen and finishes the host; with a null intent
     * it only closes the dialog.
     */
    public static class PositiveDialogFragment extends DialogFragment{
    	public static PositiveDialogFragment newInstance(String title, String message, Intent intent){
    		PositiveDialogFragment frag = new PositiveDialogFragment();
    		frag.setCancelable(false);
    		
    		Bundle args = new Bundle();
		    args.putParcelable("positiveIntent", intent);
		    args.putString("title", title);
		    args.putString("message", message);
		    
		    frag.setArguments(args);
		    
		    return frag;
    	}
    	
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	final Intent positiveIntent = (Intent)getArguments().getParcelable("positiveIntent");
    		String title = getArguments().getString("title");
    		String message = getArguments().getString("message");
        	
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title).setMessage(message)
                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                       public void onClick(DialogInterface dialog, int id){
                       	if(positiveIntent != null){
                       		// CLEAR_TOP removes any activities above an existing instance of the
                       		// target in this task instead of stacking a new copy on top.
                       		positiveIntent.setFlags(positiveIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                       		PositiveDialogFragment.this.startActivity(positiveIntent);
                			
                       		PositiveDialogFragment.this.getActivity().finish();
                       	}                       	
                       }})                   
                   .setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        }
    }
    
    /**
     * Asks whether to continue at a changed amount. The yes intent is started as a service to
     * retry the submission, and the no intent as an activity that replaces this screen.
     */
    public static class YesNoDialogFragment extends DialogFragment{
    	public static YesNoDialogFragment newInstance(String title, String message, Intent yesIntent, Intent noIntent){
    		YesNoDialogFragment frag = new YesNoDialogFragment();
    		frag.setCancelable(false);
    		
    		Bundle args = new Bundle();
		    args.putParcelable("yesIntent", yesIntent);
		    args.putParcelable("noIntent", noIntent);
		    args.putString("title", title);
		    args.putString("message", message);
		    
		    frag.setArguments(args);
		    
		    return frag;
    	}
    	
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
        	final Intent yesIntent = (Intent)getArguments().getParcelable("yesIntent");
        	final Intent noIntent = (Intent)getArguments().getParcelable("noIntent");
    		String title = getArguments().getString("title");
    		String message = getArguments().getString("message");
        	
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title).setMessage(message)
                   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                       public void onClick(DialogInterface dialog, int id){
                    	    //store override state in settings
                    	    SharedPreferences settings = getActivity().getSharedPreferences(AppConstants.sharedPreferencesFile, Context.MODE_MULTI_PROCESS);
                    	    SharedPreferences.Editor editor = settings.edit();
                       		editor.putBoolean(AppConstants.prefOverrideDifferenceInPrice, true);
                       		editor.commit();
                       		
                			((PaymentSummaryActivity)getActivity()).progressDialog = ProgressFragment.newInstance();
                            ((PaymentSummaryActivity)getActivity()).progressDialog.setCancelable(false);
                            ((PaymentSummaryActivity)getActivity()).progressDialog.show(getActivity().getSupportFragmentManager(), "progressDialog");
                       		
                    		getActivity().startService(yesIntent);
                       }})
                   .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
                       public void onClick(DialogInterface dialog, int id){
                    	   // No finishes the host, so the summary screen is left behind for the
                    	   // target screen.
                    	   noIntent.setFlags(noIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    	   YesNoDialogFragment.this.startActivity(noIntent);
                    	   
                    	   getActivity().finish();
                       }})
                   .setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        }
    }
    
    /**
     * Maps each SubmissionResult to a single dialog per broadcast. The progress dialog is
     * dismissed before the switch, so the default case, which shows nothing, still closes it.
     */
    private BroadcastReceiver submissionResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Dialogs can't be shown once the state is saved, so the result waits for onResume.
        	if (getSupportFragmentManager().isStateSaved()) {
        		// Only the latest held result is kept; a second one arriving while the state is
        		// saved replaces the first.
        		pendingSubmissionResult = intent;
        		return;
        	}
        	AppConstants.SubmissionResult result = (AppConstants.SubmissionResult) intent.getSerializableExtra(AppConstants.paymentSubmissionUpdateIntentExtra); 
        	
        	// isRemoving skips a dialog that is already being dismissed, so a later result does
        	// not dismiss it a second time.
        	if(null != progressDialog && !progressDialog.isRemoving()){
        		progressDialog.dismiss();
            }
        	
        	String msgText = "";
        	String title = "";
        	switch(result){
	        	case Success:
	        		// Success offers the rate button, and both of its buttons clear the task and
	        		// open the payment list.
	        		Intent startIntent = new Intent(PaymentSummaryActivity.this, PaymentListActivity.class);
	        		
        			SuccessDialogFragment.newInstance(
	        				PaymentSummaryActivity.this.getString(R.string.msg_success), 	        				
	        				PaymentSummaryActivity.this.getString(R.string.msg_payment_submission_successful), 
	        				startIntent,
	        				true)
	        				.show(getSupportFragmentManager(), "success");
	        		break;
	        	// Same path as Success, but with a message about overdue tolls and no rate button.
	        	case SuccessContainsOverdueTolls:
	        		Intent startIntent2 = new Intent(PaymentSummaryActivity.this, PaymentListActivity.class);
	        		SuccessDialogFragment.newInstance(
	        				PaymentSummaryActivity.this.getString(R.string.msg_success), 	        				
	        				PaymentSummaryActivity.this.getString(R.string.msg_payment_submission_successful_with_overdue_tolls), 
	        				startIntent2, 
	        				false)
	        				.show(getSupportFragmentManager(), "success");
	        		break;
	        	case DisplayCustomMessage:
	        		// This message text comes from the broadcast itself rather than from
	        		// resources.
	        		String customMessage = (String)intent.getSerializableExtra(AppConstants.paymentSubmissionCustomMessageIntentExtra);

					PositiveDialogFragment.newInstance(
						    PaymentSummaryActivity.this.getString(R.string.msg_error), 
						    customMessage,
							new Intent(PaymentSummaryActivity.this, StartActivity.class))
						    .show(getSupportFragmentManager(), "unrecfailure");
					break;
	        	case VehicleInformationInputDataIncorrect:
	        		title = PaymentSummaryActivity.this.getString(R.string.msg_error);
	        		msgText = PaymentSummaryActivity.this.getString(R.string.msg_error_payment_submission_vehicle);
	        		PositiveDialogFragment.newInstance(
	        				title, 
	        				msgText,
	        				new Intent(PaymentSummaryActivity.this, VehicleInformationActivity.class))
	        				.show(getSupportFragmentManager(), "vehicleinfoincorrect");

	        		break;
	        	// Owner data errors go to the same vehicle information screen as vehicle errors,
	        	// with their own message.
	        	case OwnerInformationInputDataIncorrect:
	        		title = PaymentSummaryActivity.this.getString(R.string.msg_error);
	        		msgText = PaymentSummaryActivity.this.getString(R.string.msg_error_payment_submission_owner);
	        		PositiveDialogFragment.newInstance(
	        				title, 
	        				msgText,
	        				new Intent(PaymentSummaryActivity.this, VehicleInformationActivity.class))
	        				.show(getSupportFragmentManager(), "ownerinfoincorrect");
	        		
	        		break;
	        	case BillingInformationSubmitFailure:	        		
	        		Intent billingIntent = new Intent(PaymentSummaryActivity.this, BillingInformationActivity.class);
	        		billingIntent.putExtra(AppConstants.obfuscateCreditCardIntentExtra, false);
	        		
	        		PositiveDialogFragment.newInstance(
	        				PaymentSummaryActivity.this.getString(R.string.msg_error), 
	        				PaymentSummaryActivity.this.getString(R.string.msg_error_payment_submission_billing),
	        				billingIntent)
	        				.show(getSupportFragmentManager(), "billingsubmitfailure");
	        		break;	        		
	        	case UnrecoverableFailure:
	        		title = PaymentSummaryActivity.this.getString(R.string.msg_error);
	        		msgText = PaymentSummaryActivity.this.getString(R.string.msg_error_payment_submission_unrecoverable);	        		         
	        		PositiveDialogFragment f = PositiveDialogFragment.newInstance(
	        				title, 
	        				msgText,
	        				new Intent(PaymentSummaryActivity.this, StartActivity.class));
	        		f.show(getSupportFragmentManager(), "unrecfailure");
	        		
	        		break;
	        	// A declined final submission goes to the same billing form as a billing failure,
	        	// with a different message.
	        	case FinalSubmissionFailed:
	        		Intent billingInfoIntent = new Intent(PaymentSummaryActivity.this, BillingInformationActivity.class);
	        		billingInfoIntent.putExtra(AppConstants.obfuscateCreditCardIntentExtra, false);
	        		
	        		PositiveDialogFragment.newInstance(
	        				PaymentSummaryActivity.this.getString(R.string.msg_error), PaymentSummaryActivity.this.getString(R.string.msg_error_payment_submission_declined),
	        				billingInfoIntent).show(getSupportFragmentManager(),"finalsubmitfailure");
	        		break;	        	
	        	case TotalAmountDifferentFromLocallyCalculated:
	        		// The server's amount is rounded to cents before the fee is derived from it,
	        		// and these rounded values are what the retry sends. For 25.004 the toll
	        		// becomes 25.00 and the fee about 2.50, which the warning shows as 2.50.
	        		BigDecimal actualToll = ((BigDecimal)(intent.getSerializableExtra(AppConstants.actualTollIntentExtra))).setScale(2, BigDecimal.ROUND_HALF_EVEN);
	        		//if override - restart service | else go to toll list page
	        		
	        		Intent yesIntent = new Intent(PaymentSummaryActivity.this, PaymentSubmissionService.class);
	        		yesIntent.putExtra(AppConstants.totalExpectedTollIntentExtra, actualToll);
	        		
	        		BigDecimal processingFeeAmount = calculateProcessingFee(actualToll);	        		
	        		yesIntent.putExtra(AppConstants.processingFeeAmountIntentExtra, processingFeeAmount);
	        		
	        		BigDecimal pFee = processingFeeAmount.setScale(2, BigDecimal.ROUND_HALF_EVEN);
	        		
	        		// Yes restarts PaymentSubmissionService at the new amount; no opens the toll
	        		// list instead.
	        		YesNoDialogFragment.newInstance(
	        				PaymentSummaryActivity.this.getString(R.string.msg_warning), 
	        				String.format(PaymentSummaryActivity.this.getString(R.string.msg_warning_payment_submission_expected_amount_different), actualToll.toString(), pFee.toString()),
	        				yesIntent,
	        				new Intent(PaymentSummaryActivity.this, TollListActivity.class))
	        				.show(getSupportFragmentManager(),"diffAmount");
	        		break;	        	
	        	// No current tolls and no connection both lead back to the start screen, as an
	        	// unrecoverable failure does.
	        	case NoCurrentTolls:
	        		title = PaymentSummaryActivity.this.getString(R.string.msg_error);
	        		msgText = PaymentSummaryActivity.this.getString(R.string.msg_error_payment_submission_no_current_tolls);	        		        		
	        		PositiveDialogFragment.newInstance(
	        				title, 
	        				msgText,
	        				new Intent(PaymentSummaryActivity.this, StartActivity.class))
	        				.show(getSupportFragmentManager(), "unrecfailure");
	        		break;	        		        	
	        	case NoNetworkConnection:
	        		title = PaymentSummaryActivity.this.getString(R.string.msg_error);
	        		msgText = PaymentSummaryActivity.this.getString(R.string.msg_error_no_internet_connection);	        		        		
	        		PositiveDialogFragment.newInstance(
	        				title, 
	        				msgText,
	        				new Intent(PaymentSummaryActivity.this, StartActivity.class))
	        				.show(getSupportFragmentManager(), "unrecfailure");
	        		break;	        		        	       		                		                		
	        	default:
	        		break;
        	}        	        	
        }
	};
	
	/**
	 * Explains overdue tolls before submitting. Its only button, Continue, calls the host's
	 * submitPayment, and the fragment cannot be cancelled, so the dialog ends only by submitting.
	 */
	public static class OverdueTollsDialogFragment extends DialogFragment{
    	public static OverdueTollsDialogFragment newInstance(){
    		OverdueTollsDialogFragment frag = new OverdueTollsDialogFragment();
    		frag.setCancelable(false);
    		    		    		    
    		return frag;
    	}
    	
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {        	        	
        	AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
    		dialog.setTitle("").setMessage(R.string.paymentSummaryOverdueTollsInfo).setPositiveButton(R.string.continueLabel, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){    	    		
            		((PaymentSummaryActivity)getActivity()).submitPayment();    		                	
                }})
            .setIcon(android.R.drawable.ic_dialog_info);    		
    		
    		AlertDialog alertDialog = dialog.create();
    		alertDialog.setCanceledOnTouchOutside(false);
            return alertDialog;
        }
    }
    
    /**
     * Spinner shown during a submission. The dialog itself refuses back presses and outside
     * touches, and the fragment's cancelable flag is left to the caller; both places that create
     * one set it to false.
     */
    public static class ProgressFragment extends DialogFragment{
    	public static ProgressFragment newInstance(){
    		ProgressFragment frag = new ProgressFragment();    		    		    		    
    		return frag;
    	}
    	
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {        	
        	ProgressDialog dialog = new ProgressDialog(getActivity());
        	dialog.setCanceledOnTouchOutside(false);
        	dialog.setCancelable(false);
        	dialog.setMessage(getString(R.string.msg_payment_submission));
        	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	return dialog;
        }
    }
}
