/*
 * Checks the start screen's three buttons as they are on first launch, with no stored tolls or
 * payments.
 */
package com.pritalio.fasttoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void startsWithItsThreeButtons() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Button tracking = activity.findViewById(R.id.button_tracking);
        Button unpaid = activity.findViewById(R.id.button_unpaid_tolls);
        Button history = activity.findViewById(R.id.button_payment_history);
        // Tracking starts off but can be switched on.
        assertEquals("Tracking OFF", tracking.getText().toString());
        assertTrue(tracking.isEnabled());
        assertEquals("Unpaid tolls", unpaid.getText().toString());
        // The unpaid-tolls and payment-history buttons stay disabled while there is nothing to
        // list.
        assertFalse(unpaid.isEnabled());
        assertFalse(history.isEnabled());
    }
}
