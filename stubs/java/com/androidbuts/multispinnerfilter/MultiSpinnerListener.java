/*
 * Stand-in for the unserved library MultiSpinnerFilter (com.androidbuts.multispinnerfilter):
 * MultiSpinnerListener, told when the choice dialog of a MultiSpinnerSearch closes.
 */
package com.androidbuts.multispinnerfilter;

import java.util.List;

public interface MultiSpinnerListener {

    /** Gets every item (selected or not) with its current selected state. */
    void onItemsSelected(List<KeyPairBoolData> items);
}
