/*
 * Collects card billing details, checks them and stores them encrypted in the shared preferences
 * file before moving on to the payment summary. onCreate binds the fields, registers this activity
 * as listener of a FormValidator and fills the form from stored values. continueAction runs the
 * validator, whose callbacks set the shared valid flag, and saves and navigates only when that
 * flag stays true. Two text watchers reformat the card number and expiry date as the user types,
 * and cardNumberEdited decides whether the card number is re-checked and re-saved.
 */
package com.pritalio.fasttoll;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import lib.validation.form.FormValidator;
import lib.validation.form.ValidationError;
import app.validation.Pattern;
import app.validation.Required;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BillingInformationActivity extends Activity implements FormValidator.ValidationListener {

    @Required(order = 1)
    EditText cardholderName;
    /**
     * Besides digits, the card pattern accepts '*' and whitespace, so spaced or starred text
     * passes this check; the digit-level Luhn test happens later in onValidationPassed.
     */
    @Required(order = 2)
    @Pattern(order = 3, pattern = "[0-9*\\s]+", message = "Only digits allowed", trim = false)
    EditText cardNumber;
    @Required(order = 4)
    @Pattern(order = 5, pattern = "[0-9]{3,4}", message = "At least 3 digits required", trim = false)
    EditText securityCode;
    /**
     * Seven characters from digits, '/' and whitespace match the "MM / YY" text that
     * loadBillingInfo and expiryWatcher produce.
     */
    @Required(order = 6)
    @Pattern(order = 7, pattern = "[0-9/\\s]{7}", message = "Invalid date", trim = false)
    EditText expiryDate;
    @Required(order = 8)
    @Pattern(order = 9, pattern = "[0-9]{5}", message = "Only 5-digit ZIP allowed", trim = false)
    EditText zipCode;
    SharedPreferences prefs;

    TextView expiryLabel;
    /**
     * Set by cardNumberWatcher on any text change and cleared after saving; while false, the card
     * number is neither Luhn-checked nor written back.
     */
    boolean cardNumberEdited = false;
    boolean valid = true;
    FormValidator validator;

    /**
     * Luhn checksum: walks the digits from the right, doubles every second one, subtracts 9 from
     * results over 9, and accepts when the sum ends in 0. For "18", 8 + 1*2 = 10, so it passes.
     * Any non-digit returns false, and an empty string sums to 0 and passes.
     */
    private static boolean isValidCardNumber(String cardNumber) {
        cardNumber = cardNumber.trim();
        int sum = 0;
        for (int i = 0, n = cardNumber.length(); i < n; i++) {
            int digit = 0;
            try {
                digit = Integer.parseInt(cardNumber.substring(n - i - 1, n - i));
            } catch (NumberFormatException e) {
                return false;
            }
            if ((i % 2) == 1)
                digit *= 2;
            if (digit > 9)
                digit -= 9;
            sum += digit;
        }
        return (sum % 10) == 0;
    }

    /**
     * Assumes at least two characters; for "MM / YY" text it returns "MM".
     */
    private static String extractMonth(String expiryDate) {
        return expiryDate.substring(0, 2);
    }

    /**
     * Takes the last two characters and prefixes "20", so "MM / YY" gives "20YY".
     */
    private static String extractYear(String expiryDate) {
        return "20" + expiryDate.substring(expiryDate.length() - 2);
    }

    private void saveBillingInfo() {
        SharedPreferences.Editor edit = prefs.edit();
        // Skipped when the card field was not edited, so the text loadBillingInfo put there
        // (masked by default) never overwrites the stored number.
        if (cardNumberEdited) {
            TollUtils.putEncryptedString(edit, AppConstants.prefCreditCardNumber, cardNumber.getText().toString()
                    .replaceAll("\\s+", ""));
            cardNumberEdited = false;
        }
        String month = extractMonth(expiryDate.getText().toString());
        // The month is stored without a leading zero, so "04" becomes "4"; loadBillingInfo pads it
        // back.
        if ((!month.isEmpty()) && (month.startsWith("0")))
            month = month.substring(1);
        TollUtils.putEncryptedString(edit, AppConstants.prefCreditCardSecurityCode, securityCode.getText().toString()
                .trim());
        TollUtils.putEncryptedString(edit, AppConstants.prefCreditCardExpirationMonth, month);
        TollUtils.putEncryptedString(edit, AppConstants.prefCreditCardExpirationYear,
                extractYear(expiryDate.getText().toString()));
        TollUtils.putEncryptedString(edit, AppConstants.prefCardholderName, cardholderName.getText().toString().trim());
        TollUtils.putEncryptedString(edit, AppConstants.prefBillingZip5, zipCode.getText().toString().trim());
        edit.commit();
    }

    private void loadBillingInfo() {
        // The watcher is detached while the card field is filled, so loading neither clears the
        // field, regroups it nor marks it as edited.
        cardNumber.removeTextChangedListener(cardNumberWatcher);
        String cardNum = TollUtils.getStoredString(prefs, AppConstants.prefCreditCardNumber);
        if (getIntent().getBooleanExtra(AppConstants.obfuscateCreditCardIntentExtra, true))
            cardNum = TollUtils.maskNumber(cardNum);
        String name = TollUtils.getStoredString(prefs, AppConstants.prefCardholderName);
        if (name.isEmpty())
            name = TollUtils.getStoredString(prefs, AppConstants.prefFirstName) + " "
                    + TollUtils.getStoredString(prefs, AppConstants.prefLastName);
        cardholderName.setText(name);
        cardNumber.setText(cardNum);
        cardNumber.addTextChangedListener(cardNumberWatcher);
        securityCode.setText(TollUtils.getStoredString(prefs, AppConstants.prefCreditCardSecurityCode));
        String zip = TollUtils.getStoredString(prefs, AppConstants.prefZip5);
        String billingZip = TollUtils.getStoredString(prefs, AppConstants.prefBillingZip5);
        if ((billingZip != null) && (!billingZip.isEmpty()))
            zip = billingZip;
        zipCode.setText(zip);

        String month = TollUtils.getStoredString(prefs, AppConstants.prefCreditCardExpirationMonth);
        String year = TollUtils.getStoredString(prefs, AppConstants.prefCreditCardExpirationYear);
        // Rebuilds "MM / YY" from the stored month and year, padding "4" to "04" and cutting
        // "20YY" to "YY"; with no stored month the field stays empty.
        if (!month.isEmpty()) {
            if (month.length() == 1) {
                month = "0" + month;
            }
            if (year.length() > 2) {
                year = year.substring(2);
            }
            expiryDate.setText(month + " / " + year);
        }
    }

    public void continueAction(View view) {
        // valid is read right after this call, so continueAction depends on the listener callbacks
        // having run by then.
        validator.validate();
        if (valid) {
            saveBillingInfo();
            startActivity(new Intent(this, PaymentSummaryActivity.class));
        }
    }

    @Override
    public void onValidationPassed() {
        // Reset first, because an earlier failed attempt left it false.
        valid = true;
        if (cardNumberEdited && !isValidCardNumber(cardNumber.getText().toString().replaceAll("\\s+", ""))) {
            valid = false;
            cardNumber.requestFocus();
            cardNumber.setError(getString(R.string.msg_error_incorrect_credi_card_number));
        } else {
            String month = extractMonth(expiryDate.getText().toString());
            String year = extractYear(expiryDate.getText().toString());

            SimpleDateFormat sdf = new SimpleDateFormat("MM-yyyy", Locale.US);
            Date expDate = null;
            try {
                expDate = sdf.parse(month + "-" + year);
            } catch (ParseException e) {
                // Unparseable text falls back to the epoch, whose year is before the current one,
                // so the check below rejects it as expired.
                expDate = new Date(0);
            }
            Calendar expDateCal = Calendar.getInstance();
            expDateCal.setTime(expDate);
            int expMonth = expDateCal.get(Calendar.MONTH);
            int expYear = expDateCal.get(Calendar.YEAR);
            Calendar today = Calendar.getInstance();
            int currentMonth = today.get(Calendar.MONTH);
            int currentYear = today.get(Calendar.YEAR);
            // Rejects years more than ten ahead, past years, and past months of the current year,
            // while a card expiring this month is accepted; the current year plus 10 passes and
            // plus 11 fails.
            if (expYear > currentYear + 10 || currentYear > expYear || (currentYear == expYear && currentMonth > expMonth)) {
                valid = false;
                expiryLabel.requestFocus();
                expiryLabel.setError(getString(R.string.msg_error_invalid_expiry_date));
            }
        }
    }

    @Override
    public void onValidationFailed(View failedView, ValidationError<?> error) {
        valid = false;
        String errorMessage = error.getMessage();
        // An EditText failure gets focus and an inline error; any other view type falls back to a
        // short toast.
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            ((EditText) failedView).setError(errorMessage);
        } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_info);

        validator = new FormValidator(this);
        validator.setValidationListener(this);

        cardholderName = (EditText) findViewById(R.id.editText_cardholder_name);
        expiryLabel = (TextView) findViewById(R.id.textView_credit_card_expiration_date);
        cardNumber = (EditText) findViewById(R.id.editText_credit_card_number);
        cardNumber.addTextChangedListener(cardNumberWatcher);
        expiryDate = (EditText) findViewById(R.id.editText_credit_card_expiration_date);
        expiryDate.addTextChangedListener(expiryWatcher);
        securityCode = (EditText) findViewById(R.id.editText_credit_card_security_code);
        zipCode = (EditText) findViewById(R.id.editText_billing_zip5);
        // prefs must be set before loadBillingInfo, which reads it, and before the card watcher's
        // beforeTextChanged runs.
        prefs = getSharedPreferences(AppConstants.sharedPreferencesFile, MODE_MULTI_PROCESS);

        loadBillingInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Groups the card number in blocks of four digits and clears a masked stored number on edit.
    TextWatcher cardNumberWatcher = new TextWatcher() {
        // True when the current edit removed exactly one character and inserted none;
        // onTextChanged sets it before afterTextChanged reads it for the same edit.
        boolean deleting = false;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            deleting = (before == 1) && (count == 0);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // If the field text equals the masked stored number when an edit begins, the field is
            // emptied, with the watcher detached so its own setText is ignored.
            if (s.toString().length() > 0){
                String storedCardNumber = TollUtils.maskNumber(TollUtils.getStoredString(prefs, AppConstants.prefCreditCardNumber));
                if (storedCardNumber.equals(s.toString())) {
                    cardNumber.removeTextChangedListener(this);
                    cardNumber.setText("");
                    cardNumber.addTextChangedListener(this);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            cardNumberEdited = true;
            String ccNum = s.toString().replaceAll("\\s+", "");
            // Appends a space after each complete four-digit group below 16 digits, so "1234"
            // becomes "1234 " and "1234 5678" becomes "1234 5678 "; text without spaces qualifies
            // only at exactly four characters.
            if ((!deleting) && (ccNum.length() > 0) && (ccNum.length() % 4 == 0) && (ccNum.length() < 16)
                    && ((ccNum.length() != s.length()) || (s.length() == 4))) {
                cardNumber.removeTextChangedListener(this);
                cardNumber.setText(s + " ");
            } else if (deleting && (ccNum.length() > 2) && ((s.length() + 1) % 5 == 0)
                    && ((ccNum.length() != s.length()) || (s.length() == 4))) {
                // A backspace over a separator also drops the digit before it: deleting the space
                // from "1234 5678 " leaves "1234 5678" (length 9, and 9 + 1 divides by 5), which
                // becomes "1234 567".
                cardNumber.removeTextChangedListener(this);
                cardNumber.setText(s.toString().substring(0, s.length() - 1));
            } else {
                // Nothing was changed and the watcher is still attached, so the method returns
                // before re-adding it.
                return;
            }
            cardNumber.addTextChangedListener(this);
            cardNumber.setSelection(cardNumber.getText().length());
        }
    };

    // Formats the expiry date as "MM / YY" while typing.
    TextWatcher expiryWatcher = new TextWatcher() {

        boolean deleting = false;
        boolean backspacing = false;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            deleting = (before == 1) && (count == 0);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Flags a removal that starts before the last character, meaning a deletion inside the
            // text rather than at its end.
            if ((start < s.length() - 1) && (after == 0)) {
                backspacing = true;
            } else {
                backspacing = false;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            // A first digit other than 0 or 1 is padded to a full month at once, so "5" becomes
            // "05 / "; the length checks below then reach the last branch and return.
            if ((s.length() == 1) && !deleting && !s.toString().equals("1") && !s.toString().equals("0")) {
                expiryDate.removeTextChangedListener(this);
                expiryDate.setText("0" + s + " / ");
                expiryDate.addTextChangedListener(this);
                expiryDate.setSelection(expiryDate.getText().length());
            }
            if ((s.length() == 2) && !deleting) {
                expiryDate.removeTextChangedListener(this);
                expiryDate.setText(s + " / ");
            } else if ((s.length() == 4) && deleting) {
                // A backspace from "12 / " leaves "12 /", which is cut to "1", removing the
                // separator and the second month digit together.
                expiryDate.removeTextChangedListener(this);
                expiryDate.setText(s.subSequence(0, 1));
            } else {
                // Any deletion inside the text, rather than at its end, empties the whole field.
                if (backspacing) {
                    expiryDate.removeTextChangedListener(this);
                    expiryDate.setText("");
                    expiryDate.addTextChangedListener(this);
                }
                return;
            }

            expiryDate.addTextChangedListener(this);
            expiryDate.setSelection(expiryDate.getText().length());
        }

    };

}
