/*
 * Declares an empty list fragment that adds nothing to ListFragment.
 */
package com.pritalio.fasttoll;

import android.support.v4.app.ListFragment;

public class TollHistoryListFragment extends ListFragment {}
