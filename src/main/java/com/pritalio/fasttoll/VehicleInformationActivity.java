/*
 * Collects the vehicle, plate and owner contact details before billing. It restores them from the
 * shared preferences file and writes them back through TollUtils.putEncryptedString once the form
 * passes validation. onCreate loads plate types from a raw JSON resource, wires the spinners and
 * then calls loadFromPreferences. Choosing a plate state rebuilds the plate type spinner and the
 * parallel plateTypeCodes list. continueAction runs the annotation-driven FormValidator, whose
 * callbacks set formValid, and then saves and opens BillingInformationActivity; spinner positions
 * index the value arrays, so label and value arrays must stay in step.
 */
package com.pritalio.fasttoll;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.validation.Check;
import app.validation.Pattern;
import app.validation.Required;
import lib.validation.form.FormValidator;
import lib.validation.form.ValidationError;

public class VehicleInformationActivity extends Activity implements FormValidator.ValidationListener{
	
		/** Internal plate type representation */
		private static class PlateType {
			public PlateType(String description, String code, boolean foreign) {
				this.description = description;
				this.code = code;
				this.foreign = foreign;
			}
			public String description;
			public String code;
			public boolean foreign;
		}
		
		public VehicleInformationActivity() {
			super();
		}

		SharedPreferences prefs;
		FormValidator validator;
		
		/**
		 * Codes of the plate types currently shown in plateTypeSpinner, in the same order; it is
		 * rebuilt whenever the plate state changes, and saveToPreferences reads it by the spinner
		 * position.
		 */
		List<String> plateTypeCodes = new ArrayList<String>();
		/**
		 * Every plate type from the resource; onCreate replaces it with the result of
		 * loadPlateTypes.
		 */
		List<PlateType> plateTypes = new ArrayList<PlateType>();
		
		
		/**
		 * Read by continueAction. Only onValidationPassed() and onValidationFailed() assign it.
		 */
		boolean formValid = true; // toggled by the validation callbacks
		
		/**
		 * The labels beside the spinners carry the validation errors, because the spinners are not
		 * EditText fields that could show one themselves.
		 */
		TextView addressStateLabel = null;
		TextView plateTypeLabel = null;
		TextView plateStateLabel = null;
					
		Spinner addressStateSpinner;
		Spinner plateStateSpinner = null;
		Spinner plateTypeSpinner = null;
		Spinner vehicleTypeSpinner =  null;
		
		/**
		 * The pattern's character class admits only ASCII letters and digits.
		 */
		@Required(order=1)
		@Pattern(order=2, pattern="[A-Za-z0-9]+", message="Only letters and digits allowed", trim=false)
		EditText plateNumberField = null;
		
		@Required(order=3)
		@Check(order=4, message="Invalid Email")
		EditText emailField;
	
		@Required(order=5)
		@Pattern(order=6, pattern="[0-9]*", message="Only digits allowed" , trim=true)
		EditText phoneField;
		
		EditText companyNameField;		
		
		@Required(order=7)
		EditText firstNameField;
		
		EditText middleInitialField; 
 				
		@Required(order=8)
		EditText lastNameField;
		
		@Required(order=9)
		EditText address1Field;
		
		EditText address2Field;
		
		@Required(order=10)
		EditText cityField;
		
		@Required(order=11)
		@Pattern(order=12,pattern="[0-9]{5}", message="Only 5-digit ZIP allowed", trim=true)
		EditText zip5Field;
		
		/**
		 * The ^$ alternative lets an empty ZIP+4 through, so the field is optional but must be
		 * four digits when filled in.
		 */
		@Pattern(order=13, pattern="^$|[0-9]{4}", message="Only 4-digit ZIP allowed", trim=true)
		EditText zip4Field;
			
		
		/**
		 * Loads plate types from JSON file raw/license_plate_types.json to
		 * an internal memory representation.
		 */	
		List<PlateType> loadPlateTypes() {
			List<PlateType> plateTypes = new ArrayList<PlateType>();						
			
			// Any read or JSON error ends parsing, and the types added so far (possibly none) are
			// returned, so the spinner offers fewer choices.
			try {
				String plateTypesString = TollUtils.readRawResource(getResources(), R.raw.license_plate_types);
																									
				JSONArray arr = new JSONArray(plateTypesString);
				
				for(int i=0;i<arr.length(); i++) {
					JSONObject plateTypeJsonObject = arr.getJSONObject(i);
					String plateTypeDescription = plateTypeJsonObject.getString("vehicleTypeDescription");
					String plateTypeCode = plateTypeJsonObject.getString("vehicleTypeCode");
					String foreignType = plateTypeJsonObject.getString("foreignType");
					
					// foreignType is a string; any non-empty value marks the type as foreign.
					plateTypes.add(new PlateType(plateTypeDescription, plateTypeCode, !foreignType.isEmpty()));
				}
				
			} catch (Exception e) {
								
			}
			
			return plateTypes;
		}
		
		/** Loads view and sets up event handlers */
		@Override
		public void onCreate(Bundle savedInstanceState) {
		
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.plate_owner_info);
			// Must run before the plate state listener fires, because that listener filters this
			// list.
			plateTypes = loadPlateTypes();
			prefs = getSharedPreferences(AppConstants.sharedPreferencesFile, MODE_MULTI_PROCESS);
																						
			validator = new FormValidator(this);
			validator.setValidationListener(this);
			
			plateStateSpinner = (Spinner)this.findViewById(R.id.spinner_licence_plate_state);
			
			plateTypeLabel = (TextView)this.findViewById(R.id.tv_licence_plate_type) ;
			plateTypeSpinner = (Spinner)this.findViewById(R.id.spinner_licence_plate_type); //bind to edit field in Activity
			plateTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// getSelectedView can be null before the spinner has laid out its item view,
					// hence the check.
					if (plateTypeSpinner.getSelectedView()!=null)
						plateTypeSpinner.getSelectedView().setBackgroundColor(getResources().getColor(R.color.vehicleInfoBackground));
				}
				

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}});
			
			vehicleTypeSpinner = (Spinner)this.findViewById(R.id.spinner_vehicle_type);
			vehicleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// highlights user's selection
					if (vehicleTypeSpinner.getSelectedView()!=null)
						vehicleTypeSpinner.getSelectedView().setBackgroundColor(getResources().getColor(R.color.vehicleInfoBackground));
										
					// Compares the new position with the stored type's index in
					// vehicle_type_value; when loadFromPreferences restores the stored type the
					// two match, so no warning appears. Example: stored type at index 1 and the
					// user picks position 2, so the warning is shown.
					String storedVehicleType = TollUtils.getStoredString(prefs, AppConstants.prefVehicleType);
					if (!storedVehicleType.equals("")) {						
						int index = TollUtils.indexOf(getResources().getStringArray(R.array.vehicle_type_value), storedVehicleType);
						if (index != -1) {
							if (index != position) { // warns when the selection differs from the stored vehicle type
								showWarning(getString(R.string.msg_warning), getString(R.string.msg_warning_vehicle_type_change_impact));
							}
						}						
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}});								
			
			plateNumberField = (EditText)this.findViewById(R.id.editText_licence_plate);
														
			//Populates vehicle type spinner
			ArrayAdapter<CharSequence> vtsAdapter = ArrayAdapter.createFromResource(this,
			        R.array.vehicle_type_medium_label, android.R.layout.simple_spinner_item);
			// Labels come from vehicle_type_medium_label, while saved values come from
			// vehicle_type_value at the same position, so both arrays need the same length and
			// order.
			vehicleTypeSpinner.setAdapter(vtsAdapter);
			vtsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
			
			plateStateLabel = (TextView)this.findViewById(R.id.label_license_plate_state);
			
			//Displays states in this activity
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
					R.array.state_list_label, android.R.layout.simple_spinner_item);			
						
			// state_list_label is shown and state_list_value is read by the same position, so the
			// two arrays must stay aligned. Position 0 is rejected by onValidationPassed().
			plateStateSpinner.setAdapter(adapter);		
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			//When a state is chosen, fills the plate type spinner with the plate types valid for it
			plateStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					if (plateStateSpinner.getSelectedView()!=null)
						plateStateSpinner.getSelectedView().setBackgroundColor(getResources().getColor(R.color.vehicleInfoBackground));
					
					plateStateLabel.setError(null); //clears the error on the state label
					
					// The value array is indexed by the label position, e.g. the label at position
					// 5 maps to the value at position 5.
					String stateName = getResources().getStringArray(R.array.state_list_value)[position];
					
					List<String> plateTypeNames = new ArrayList<String>();
					plateTypeCodes.clear();
					for(PlateType pt:plateTypes) {
						// Example: with IL chosen every plate type is kept; with any other state
						// only the foreign ones are kept, and their codes go into plateTypeCodes
						// in the same order.
						if (stateName.toUpperCase().equals("IL") || pt.foreign) { //FOREIGN OR ILLINOIS
							plateTypeNames.add(pt.description);
							plateTypeCodes.add(pt.code);
						}
					}										
				
					ArrayAdapter<String> ptAdapter = new ArrayAdapter<String>(
									getBaseContext()
									, android.R.layout.simple_spinner_item
									,plateTypeNames);
					// Replacing the adapter discards the previous selection, which is why the
					// stored plate type is looked up again just below.
					plateTypeSpinner.setAdapter(ptAdapter);
					ptAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// This listener first fires after loadFromPreferences, so the stored plate type is
					// selected here when the state's list has it.
					int storedIndex = plateTypeCodes.indexOf(TollUtils.getStoredString(prefs, AppConstants.prefLicensePlateType));
					if (storedIndex != -1)
						plateTypeSpinner.setSelection(storedIndex);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					plateStateLabel.setError(null); //clears the error on the state label
				}});
										
			addressStateLabel = (TextView)this.findViewById(R.id.address_state_label);
			addressStateSpinner = (Spinner)this.findViewById(R.id.spinner_address_state);
			
			// Shares state_list_label with the plate state spinner, and both map to
			// state_list_value by position.
			ArrayAdapter<CharSequence> adapterAddressState = ArrayAdapter.createFromResource(this, R.array.state_list_label, android.R.layout.simple_spinner_item);
			addressStateSpinner.setAdapter(adapterAddressState);
			adapterAddressState.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			addressStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Clears the state error set by onValidationPassed once the user picks again.
					addressStateLabel.setError(null);
					if (addressStateSpinner.getSelectedView()!=null)
						addressStateSpinner.getSelectedView().setBackgroundColor(getResources().getColor(R.color.addressInfoBackground));					
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					addressStateLabel.setError(null);

				}});
			
			// Binds fields in this activity
			phoneField = (EditText)this.findViewById(R.id.editText_phone);
			companyNameField = (EditText)this.findViewById(R.id.editText_companyName);
			firstNameField = (EditText)this.findViewById(R.id.editText_first_name);
			middleInitialField = (EditText)this.findViewById(R.id.editText_middle_initial);
			lastNameField = (EditText)this.findViewById(R.id.editText_last_name);
			address1Field = (EditText)this.findViewById(R.id.editText_address1);
			address2Field = (EditText)this.findViewById(R.id.editText_address2);
			cityField = (EditText)this.findViewById(R.id.editText_city);
			zip5Field = (EditText)this.findViewById(R.id.editText_zip5);
			zip4Field = (EditText)this.findViewById(R.id.editText_zip4);
			emailField = (EditText)this.findViewById(R.id.editText_email_address);
																																		
			// Must come after every findViewById above, because it writes into these spinners and
			// fields.
			loadFromPreferences();
		}
							
		/**
		 * Shows message to the user
		 * @param title	Title to display in the alert dialog
		 * @param message	Text of the message to display
		 */
		private void showWarning(String title, String message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(title)
    		       .setMessage(message)
    		       .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {							
						}
    		        })
    		        .setIcon(android.R.drawable.ic_dialog_alert)
    		        .show();
		}

		/**
		 * Loads plate information (number, state & type)
		 * from stored preferences.
		 */
		private void loadFromPreferences() {						
			String plateState = TollUtils.getStoredString(prefs, AppConstants.prefLicensePlateState); 
			String plateTypeCode = TollUtils.getStoredString(prefs, AppConstants.prefLicensePlateType);
			String plateNumber = TollUtils.getStoredString(prefs, AppConstants.prefLicensePlate);
			String vehicleType = TollUtils.getStoredString(prefs, AppConstants.prefVehicleType);
			
			// An empty stored string means nothing was saved, so that part of the restore is
			// skipped.
			if (!plateState.equals("")) {
				int index = TollUtils.indexOf(getResources().getStringArray(R.array.state_list_value), plateState);
				if (index != -1)					
					plateStateSpinner.setSelection(index);
				
				// displays the proper plate types for the state we've selected
				// index is the position of the stored plate type in its own list
				if (!plateTypeCode.isEmpty()) {
					// Walks plateTypes with the same IL-or-foreign filter as the state listener,
					// counting only the kept types until the stored code is found. Example: state
					// WI with foreign types A, B and C and stored code B gives 1. If the code is
					// absent, the count ends at the filtered list's length.
					index = 0;
					for(PlateType pt:plateTypes) {					
						if (!plateState.toUpperCase().equals("IL"))	{
							if (!pt.foreign) {
								continue;
							}
						}
						
						if (plateTypeCode.equals(pt.code))
							break;
						
						index++;
					}
					
					if (index != -1) {
						// Selects only when the spinner already has an adapter and the index lies
						// inside it, which also leaves an absent code unselected.
						if (plateTypeSpinner.getAdapter() != null) //in some cases this does not get updated before we try to update the value
							if (index < plateTypeSpinner.getAdapter().getCount())
								plateTypeSpinner.setSelection(index);				
					}
				}
			}
			
			plateNumberField.setText(plateNumber);
			
			if (!vehicleType.equals("")) {
				int index = TollUtils.indexOf(getResources().getStringArray(R.array.vehicle_type_value), vehicleType);
				if (index != -1)
					vehicleTypeSpinner.setSelection(index);
			}
																		
			// Stored strings are written straight into the fields; empty values leave them blank.
			phoneField.setText(TollUtils.getStoredString(prefs, AppConstants.prefPhone));
			companyNameField.setText(TollUtils.getStoredString(prefs, AppConstants.prefCompany));
			firstNameField.setText(TollUtils.getStoredString(prefs, AppConstants.prefFirstName));
			middleInitialField.setText(TollUtils.getStoredString(prefs, AppConstants.prefMiddleInitial));
			lastNameField.setText(TollUtils.getStoredString(prefs, AppConstants.prefLastName));
			address1Field.setText(TollUtils.getStoredString(prefs, AppConstants.prefAddress1));
			address2Field.setText(TollUtils.getStoredString(prefs, AppConstants.prefAddress2));
			cityField.setText(TollUtils.getStoredString(prefs, AppConstants.prefCity));			
			 
			String addressState = TollUtils.getStoredString(prefs, AppConstants.prefState);		
			if (!addressState.equals("")) {			
				int index = TollUtils.indexOf(getResources().getStringArray(R.array.state_list_value), addressState);
				if (index != -1)
					addressStateSpinner.setSelection(index);	
			}
			
			zip5Field.setText(TollUtils.getStoredString(prefs, AppConstants.prefZip5));
			zip4Field.setText(TollUtils.getStoredString(prefs, AppConstants.prefZip4));
			emailField.setText(TollUtils.getStoredString(prefs, AppConstants.prefEmail));
		}

		/**
		 * Saves plate information (number, state & type)
		 * to stored preferences.
		 */
		private void saveToPreferences() {
			// Each spinner position indexes its value array or plateTypeCodes; onValidationPassed
			// has already rejected position 0 for both states and a missing plate type selection.
			String plateState = getResources().getStringArray(R.array.state_list_value)[plateStateSpinner.getSelectedItemPosition()];
			String vehicleType = getResources().getStringArray(R.array.vehicle_type_value)[vehicleTypeSpinner.getSelectedItemPosition()];
		    String plateType = plateTypeCodes.get(plateTypeSpinner.getSelectedItemPosition());
	
		    // Text values are trimmed and all keys are written with one commit, which stores them
		    // synchronously.
		    SharedPreferences.Editor editor = prefs.edit();		    
			TollUtils.putEncryptedString(editor, AppConstants.prefLicensePlateState, plateState);
			TollUtils.putEncryptedString(editor, AppConstants.prefLicensePlateType, plateType);
			TollUtils.putEncryptedString(editor, AppConstants.prefLicensePlate, plateNumberField.getText().toString().trim());
									
			TollUtils.putEncryptedString(editor, AppConstants.prefVehicleType, vehicleType);
			
			TollUtils.putEncryptedString(editor, AppConstants.prefPhone, phoneField.getText().toString().trim());
			TollUtils.putEncryptedString(editor, AppConstants.prefCompany, companyNameField.getText().toString().trim());
			TollUtils.putEncryptedString(editor, AppConstants.prefFirstName, firstNameField.getText().toString().trim());
			TollUtils.putEncryptedString(editor, AppConstants.prefMiddleInitial, middleInitialField.getText().toString().trim());
			TollUtils.putEncryptedString(editor, AppConstants.prefLastName, lastNameField.getText().toString().trim());
			TollUtils.putEncryptedString(editor, AppConstants.prefAddress1, address1Field.getText().toString().trim());
			TollUtils.putEncryptedString(editor, AppConstants.prefAddress2, address2Field.getText().toString().trim());
			TollUtils.putEncryptedString(editor, AppConstants.prefCity, cityField.getText().toString().trim());					 
			TollUtils.putEncryptedString(editor, AppConstants.prefState,getResources().getStringArray(R.array.state_list_value)[addressStateSpinner.getSelectedItemPosition()]);		
			TollUtils.putEncryptedString(editor, AppConstants.prefZip5, zip5Field.getText().toString().trim());
			TollUtils.putEncryptedString(editor, AppConstants.prefZip4, zip4Field.getText().toString().trim());
			TollUtils.putEncryptedString(editor, AppConstants.prefEmail, emailField.getText().toString().trim());
			editor.commit();
		}

		/**
		 * Event handler for <Continue> button. Validates the form, saves it
		 * and switches to the next activity.
		 * @param v  Topmost activity view.
		 */
		public void continueAction(View v) {										
			// formValid is read right after validate() returns, so only callbacks that have run by
			// then decide whether the form is saved.
			validator.validate();
			if (formValid) {				
				saveToPreferences();
				Intent activity = new Intent(this, BillingInformationActivity.class);
				startActivity(activity);
			}								
		}
		
		/** Checks that the state and plate type spinners have valid selections. */
		@Override
		public void onValidationPassed() {
			formValid = true; //stays true unless a spinner has no valid selection
			
			// Position 0 of the state list counts as no choice; the first failing check sets its
			// label's error and returns, so at most one of these errors shows per attempt.
			if (plateStateSpinner.getSelectedItemPosition() == 0) {		
				plateStateLabel.requestFocus();
				plateStateLabel.setError(getString(R.string.msg_error_select_valid_state));			
				formValid = false;
				return;
			}
		
			if (addressStateSpinner.getSelectedItemPosition() == 0) {
				addressStateLabel.requestFocus();		
				addressStateLabel.setError(getString(R.string.msg_error_select_valid_state));
				formValid = false;
				return;
			}
													
			// -1 means the plate type spinner has no selection, e.g. when the chosen state's
			// filtered list is empty.
			if (plateTypeSpinner.getSelectedItemPosition() == -1) {
				plateTypeLabel.requestFocus();		
				plateTypeLabel.setError(getString(R.string.msg_error_select_valid_plate_type));
				formValid = false;
				return;
			}
		}
	
		@Override
		public void onValidationFailed(View field, ValidationError<?> error) {
			// Any field failure clears formValid; EditText fields get focus and an inline error,
			// and other views get a toast.
			formValid = false;
			String msg = error.getMessage();
			if (field instanceof EditText) {
				field.requestFocus();
				EditText f = (EditText)field;
				f.setError(msg);
			}
			else 
				Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onStart() {
			super.onStart();
		}
		
		@Override
		protected void onStop() {
			super.onStop();
		}
		
		
}
