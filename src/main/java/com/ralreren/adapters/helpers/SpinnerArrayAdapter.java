/*
 * Spinner adapter backed by its own string array rather than ArrayAdapter's list, inflating rows
 * through the Controller's inflater. The collapsed view uses a custom layout with configurable
 * gravity (right by default) and an optional text color. Drop-down rows use the platform's simple
 * list item and only get their text.
 */
package com.ralreren.adapters.helpers;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralreren.Controller;
import com.ralreren.R;

public class SpinnerArrayAdapter extends ArrayAdapter<String> {

    private final Controller controller;
    private String[] data;
    private int gravity, color;

    public SpinnerArrayAdapter (Controller controller, String[] data) {
        this(controller, data, Gravity.RIGHT);
    }

    public SpinnerArrayAdapter (Controller controller, String[] data, int gravity) {
        // Resource 0 and no objects are passed to super because getCount, getView and
        // getDropDownView read data directly.
        super(controller, 0);
        this.controller = controller;
        this.data = data;
        this.gravity = gravity;
        // Integer.MIN_VALUE marks an unspecified text color
        this.color = Integer.MIN_VALUE;
    }

    @Override
    public final int getCount() {
        return data.length;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        AppCompatTextView view;
        if (convertView == null) {
            view = (AppCompatTextView) controller.getInflater().inflate(R.layout.adapter_spinner_textview, parent, false);
            // Gravity is applied only on fresh inflation; a recycled view already carries it from
            // the call that inflated it.
            view.setGravity(gravity);
        } else {
            view = (AppCompatTextView) convertView;
        }
        view.setText(data[position]);
        if (color != Integer.MIN_VALUE) {
            view.setTextColor(color);
        }
        return view;
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        AppCompatTextView view = (AppCompatTextView) (convertView == null ? controller.getInflater().inflate(android.R.layout.simple_list_item_1, parent, false) : convertView);
        view.setText(data[position]);
        return view;
    }

    public final void setTextColor(int color) {
        this.color = color;
        // Makes the spinner rebind its views so the new color also reaches the row already on
        // screen.
        notifyDataSetChanged();
    }

}
