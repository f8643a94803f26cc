/*
 * Stand-in for the unserved library MultiSpinnerFilter (com.androidbuts.multispinnerfilter):
 * MultiSpinnerSearch, a multi-select spinner. It is a text view showing the names of the selected
 * items, comma-separated (empty, so any hint shows, when none is selected). A tap on the enabled
 * view opens an AlertDialog of checkable items; each check changes the item's selected state at
 * once, and when the dialog closes (OK, back or a tap outside) the text is updated and the
 * listener gets the whole item list.
 */
package com.androidbuts.multispinnerfilter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiSpinnerSearch extends AppCompatTextView {

    private List<KeyPairBoolData> items = Collections.emptyList();
    private MultiSpinnerListener listener;
    private AlertDialog dialog;

    public MultiSpinnerSearch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /** Shows these items (keeping their selected states) and reports to the listener. */
    public void setItems(final List<KeyPairBoolData> items, final MultiSpinnerListener listener) {
        this.items = items;
        this.listener = listener;
        showSelectedNames();
    }

    @Override
    public boolean performClick() {
        final boolean handled = super.performClick();
        if (!isEnabled() || (dialog != null && dialog.isShowing())) {
            return handled;
        }
        showDialog();
        return true;
    }

    private void showDialog() {
        final String[] names = new String[items.size()];
        final boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name;
            checked[i] = items.get(i).isSelected();
        }

        dialog = new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(final DialogInterface d, final int which, final boolean is_checked) {
                        items.get(which).setSelected(is_checked);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface d) {
                        dialog = null;
                        showSelectedNames();
                        if (listener != null) {
                            listener.onItemsSelected(items);
                        }
                    }
                })
                .show();
    }

    private void showSelectedNames() {
        final List<String> names = new ArrayList<>();
        for (final KeyPairBoolData item : items) {
            if (item.isSelected()) {
                names.add(item.name);
            }
        }
        setText(TextUtils.join(", ", names));
    }
}
