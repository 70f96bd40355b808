/*
 * Shows the settings screen, inflated from a preferences resource and bound to the shared
 * preferences file opened in multi-process mode. Two preferences act as buttons rather than stored
 * values. One asks for confirmation and then wipes every stored preference except the vehicle
 * type. The other opens the screen for adding a toll by hand.
 */
package com.pritalio.fasttoll;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class ActivitySettings extends PreferenceActivity {

    /**
     * Builds and shows a yes/no alert whose text comes from the caller; only the positive button
     * changes anything.
     */
    private void showConfirmDialog(String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettings.this);
        builder.setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        SharedPreferences preferences = getSharedPreferences(AppConstants.sharedPreferencesFile,
                                Context.MODE_MULTI_PROCESS);
                        // Read before the wipe, because clear() below would remove it; it is read
                        // through getStoredString and written back through putEncryptedString.
                        String vehicleType = TollUtils.getStoredString(preferences, AppConstants.prefVehicleType);

                        SharedPreferences.Editor edit = preferences.edit();
                        // The clear is committed on its own first, so the vehicle type written
                        // afterward on the same editor is restored after everything else is gone.
                        edit.clear().commit();
                        TollUtils.putEncryptedString(edit, AppConstants.prefVehicleType, vehicleType);
                        edit.commit();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Name and mode must be set before the resource is inflated, so the preferences read and
        // write the same file the other screens open.
        getPreferenceManager().setSharedPreferencesName(AppConstants.sharedPreferencesFile);
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
        addPreferencesFromResource(R.xml.settings);
        Preference button = findPreference("deletePrivateData");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference arg0) {
                showConfirmDialog(getString(R.string.pref_delete_private_data_dialog_title),
                        getString(R.string.pref_delete_private_data_dialog_text));
                // Returning true marks the click as handled.
                return true;
            }

        });

        button = findPreference("manuallyAddToll");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent (getApplicationContext(), ManualAddTollActivity.class);
                startActivity(intent);
                return true;
            }

        });
    }
}
