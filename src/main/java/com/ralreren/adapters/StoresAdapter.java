/*
 * Lists stores by name and last active date, and routes taps on a row to directions, store
 * editing, the store's visit list or a visit screen. Each row carries its StoreFragmentItem as the
 * tag set during binding. One click handler serves the row and its three child views by switching
 * on the clicked view's id. AppState supplies the permissions: one hides the edit view when a
 * holder is created, and others decide on each row tap which visit screen opens.
 */
package com.ralreren.adapters;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.fragments.content.VisitSelectOptionFragment;
import com.ralreren.fragments.screen.StoreCreditFragment;
import com.ralreren.fragments.screen.VisitFragment;
import com.ralreren.fragments.screen.VisitsFragment;
import com.ralreren.models.struct.StoreFragmentItem;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.persistent.AppState;

public final class StoresAdapter extends RecyclerView.Adapter<StoresAdapter.ViewHolder> {

    private final Controller controller;
    /**
     * Public and non-final, so callers can replace the array; getItemCount reads the length of
     * whichever array is current.
     */
    public StoreFragmentItem[] data;

    public StoresAdapter(Controller controller, StoreFragmentItem[] data) {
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
        holder.store_name.setText(data[position].name);
        holder.store_last_date.setText(SC.formatCalendarLocalDate(data[position].last_active_timestamp));
        // Data Object
        holder.itemView.setTag(data[position]);
    }

    @SuppressWarnings("WeakerAccess")
    protected final class ViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder implements View.OnClickListener {

        private AppCompatTextView store_name = itemView.findViewById(R.id.store_name);
        private AppCompatTextView store_last_date = itemView.findViewById(R.id.store_last_active_date);

        private View edit = itemView.findViewById(R.id.edit);
        private View directions = itemView.findViewById(R.id.directions);
        private View visits = itemView.findViewById(R.id.visits);

        private ViewHolder(ViewGroup parent) {
            super(controller.getInflater().inflate(R.layout.adapter_stores, parent, false));

            // Reflects the permission when the holder is created; rebinding a recycled row does
            // not check it again.
            edit.setVisibility(!AppState.hasPermissionAddStore(parent.getContext()) ? View.GONE : View.VISIBLE);

            visits.setOnClickListener(this);
            edit.setOnClickListener(this);
            directions.setOnClickListener(this);
            itemView.setOnClickListener(this);

        }

        @Override
        public final void onClick(View view) {
            // The tag is read from itemView rather than from view, because clicks on the child
            // views pass those children, which are not the view tagged during binding.
            StoreFragmentItem store = (StoreFragmentItem) itemView.getTag();
            switch (view.getId()) {
                case R.id.directions:
                    // The destination is latitude and longitude joined by a comma in a directions
                    // URL, opened by whichever activity handles ACTION_VIEW.
                    Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + store.lat + "," + store.lng));
                    controller.startActivity(directions);
                    break;
                case R.id.edit:
                    controller.redirect(StoreCreditFragment.newInstance(store.id));
                    break;
                case R.id.visits:
                    controller.redirect(VisitsFragment.newInstance(store.id));
                    break;
                default:
                    boolean hasPermissionVisitEdit = AppState.hasPermissionVisitEdit(controller);
                    // Integer.MIN_VALUE marks a store with no previous visit.
                    boolean hasLastVisit = store.last_visit_id != Integer.MIN_VALUE;
                    // Example: with last_active_timestamp 1000, period 500 and now 1400, 1500 >
                    // 1400 holds; at now 1500 it fails, because the test is strictly greater.
                    boolean isWithinEditPeriod = store.last_active_timestamp + AppState.getPermissionVisitEditPeriod(controller) > System.currentTimeMillis();
                    // All three conditions must hold to offer the option sheet for the last visit;
                    // otherwise VisitFragment opens with Integer.MIN_VALUE as the visit id.
                    if (hasPermissionVisitEdit && hasLastVisit && isWithinEditPeriod) {
                        FragmentScreen fragmentScreen = controller.getFragmentScreen();
                        fragmentScreen.showContentFullWithTransparency(VisitSelectOptionFragment.newInstance(fragmentScreen, store.id, store.last_visit_id));
                    } else controller.redirect(VisitFragment.newInstance(store.id, Integer.MIN_VALUE));
                    break;
            }
        }
    }
}
