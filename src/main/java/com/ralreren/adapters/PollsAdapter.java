/*
 * Shows one row per Poll with its name and type labels, and tapping a row opens VisitPollFragment
 * for that poll's type and server id. The Poll itself is kept as the row's tag between binding and
 * the click.
 */
package com.ralreren.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.fragments.screen.VisitPollFragment;
import com.ralreren.models.Poll;

public final class PollsAdapter extends RecyclerView.Adapter<PollsAdapter.ViewHolder> {

    private final Controller controller;
    private final Poll[] data;

    /**
     * The array is kept as passed, so the item count follows its length.
     */
    public PollsAdapter(final Controller controller, final Poll[] data) {
        this.controller = controller;
        this.data = data;
    }

    @Override
    public final int getItemCount() { return data.length; }

    @NonNull
    @Override
    public final ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) { return new ViewHolder(parent); }

    @Override
    public final void onBindViewHolder(@NonNull final ViewHolder vh, final int position) {
        // Each bind overwrites the tag, so a reused row always carries the poll it currently
        // shows.
        vh.itemView.setTag(data[position]);
        vh.name.setText(data[position].name);
        vh.type.setText(data[position].getTypeLabels());
    }

    protected final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private AppCompatTextView name, type;

        private ViewHolder(@NonNull final ViewGroup parent) {
            super(PollsAdapter.this.controller.getInflater().inflate(R.layout.adapter_polls, parent, false));
            name = itemView.findViewById(R.id.name);
            type = itemView.findViewById(R.id.type);
            itemView.setOnClickListener(this);
        }

        @Override
        public final void onClick(final View v) {
            final Poll p = (Poll)v.getTag();
            // The poll's type and server_poll_id go to the fragment, with null, Integer.MIN_VALUE
            // and false in the other argument places.
            controller.redirect(VisitPollFragment.newInstance(null, p.type, Integer.MIN_VALUE, p.server_poll_id, false));
        }
    }

}
