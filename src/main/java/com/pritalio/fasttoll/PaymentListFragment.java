/*
 * A plain list fragment; the payment list activity supplies its adapter.
 */
package com.pritalio.fasttoll;

import android.support.v4.app.ListFragment;

public class PaymentListFragment extends ListFragment {

}
