/*
 * Lists past visits with the store name and the visit's end time, and opens the tapped visit on
 * the visit screen. Each row's VisitHistory is stored as its tag when it is bound and read back in
 * the click handler, so a recycled row opens the visit it currently displays.
 */
package com.ralreren.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.fragments.screen.VisitFragment;
import com.ralreren.models.struct.VisitHistory;
import com.ralreren.utilities.SC;

public final class VisitsAdapter extends RecyclerView.Adapter<VisitsAdapter.ViewHolder> {

    private final Controller controller;
    private VisitHistory[] data;

    public VisitsAdapter(Controller controller, VisitHistory[] data) {
        this.controller = controller;
        this.data = data;
    }

    @Override
    public final int getItemCount() {
        return data.length;
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    @Override
    public final void onBindViewHolder(ViewHolder holder, int position) {
        VisitHistory visit_history = data[position];
        holder.store_name.setText(visit_history.store_name);
        // The shown date is when the visit ended, formatted with both date and time.
        holder.visit_date.setText(SC.formatCalendarLocalDateAndTime(visit_history.end_timestamp));
        // Data Object
        holder.itemView.setTag(data[position]);
    }

    @SuppressWarnings("WeakerAccess")
    protected final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private AppCompatTextView store_name = itemView.findViewById(R.id.store_name);
        private AppCompatTextView visit_date = itemView.findViewById(R.id.visit_date);

        private ViewHolder(ViewGroup parent) {
            // attachToRoot is false because RecyclerView adds the row to the list itself.
            super(controller.getInflater().inflate(R.layout.adapter_history_visits, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(View view) {
            // open the visit that was clicked
            VisitHistory visit_history = (VisitHistory) view.getTag();
            // Passes the visit's real id together with its store id, whereas the store list passes
            // Integer.MIN_VALUE when it opens a visit without offering the previous one.
            controller.redirect(VisitFragment.newInstance(visit_history.store_id, visit_history.id));
        }
    }
}
