/*
 * Abstract RecyclerView adapter that shows one sync row per label and renders a SyncState.State
 * into it. Subclasses bind rows and call update with the row's state and whether a sync is
 * running; the row count always follows the labels array. Every row is inflated from the same
 * download layout, whose child views the holder looks up once.
 */
package com.ralreren.adapters.helpers;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.persistent.SyncState;

public abstract class SyncAdapter extends RecyclerView.Adapter<SyncAdapter.ViewHolder> {

    /**
     * Protected so subclasses can read or replace it; getItemCount reads its length on every call.
     */
    protected String[] labels;
    private final Controller controller;

    public SyncAdapter(Controller controller, String[] labels) {
        this.controller = controller;
        this.labels = labels;
    }

    @Override
    public final int getItemCount() {
        return labels.length;
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent);
    }

    /**
     * A never-synced row hides the status text entirely (GONE) and the icon while keeping its
     * space (INVISIBLE). Otherwise color, text and icon follow SUCCESSFUL versus any other status,
     * and the icon stays hidden while working so it does not show during an active sync.
     */
    protected void update(ViewHolder viewHolder, SyncState.State state, boolean working) {
        // Integer.MIN_VALUE marks a sync that never happened
        if (state.timestamp == Integer.MIN_VALUE) {
            viewHolder.status.setVisibility(View.GONE);
            viewHolder.last_sync_date.setText(R.string.sync_never);
            viewHolder.done.setVisibility(View.INVISIBLE);
        } else {
            if (state.status == SyncState.SUCCESSFUL) {
                viewHolder.status.setTextColor(SC.Color.GREEN);
                viewHolder.status.setText(R.string.sync_successful);
                viewHolder.done.setImageResource(R.drawable.vector_done);
            } else {
                viewHolder.status.setTextColor(SC.Color.RED);
                viewHolder.status.setText(R.string.sync_unsuccessful);
                viewHolder.done.setImageResource(R.drawable.vector_warning);
            }
            viewHolder.status.setVisibility(View.VISIBLE);
            viewHolder.last_sync_date.setText(SC.formatCalendarLocalDateAndTime(state.timestamp));
            viewHolder.done.setVisibility(working ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public final class ViewHolder extends RecyclerView.ViewHolder {

        public AppCompatTextView name, last_sync_date, status;
        public View progress;
        public AppCompatImageView done;

        /**
         * Inner, non-static class so it can reach the adapter's controller for the inflater;
         * progress is looked up here but update never touches it.
         */
        private ViewHolder(ViewGroup parent) {
            super(controller.getInflater().inflate(R.layout.adapter_download, parent, false));
            name = itemView.findViewById(R.id.name);
            last_sync_date = itemView.findViewById(R.id.last_sync_date);
            status = itemView.findViewById(R.id.status);
            progress = itemView.findViewById(R.id.progress);
            done = itemView.findViewById(R.id.done);
        }
    }

}
