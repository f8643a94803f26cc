/*
 * Array adapter for a spinner of strings that colors only the collapsed selection. Position 0 uses
 * a caller-supplied color and every other position is black, while drop-down rows keep their
 * layout's own styling.
 */
package com.ralreren.adapters.helpers;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatTextView;

public class PollSpinnerArrayAdapter extends ArrayAdapter<String> {


    private int empty_text_color;

    public PollSpinnerArrayAdapter (Context context, int resource, int textViewResourceId, String[] objects, int empty_text_color) {
        super(context, resource, objects);
        this.empty_text_color = empty_text_color;
        // The third argument serves only as the drop-down row layout; the collapsed view is built
        // from resource, whose root must be an AppCompatTextView for getView's cast.
        this.setDropDownViewResource(textViewResourceId);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The first item is shown in the empty text color, all others in black
        AppCompatTextView view = (AppCompatTextView) super.getView(position, convertView, parent);
        view.setTextColor(position == 0 ? empty_text_color : Color.BLACK);
        return view;
    }

}
