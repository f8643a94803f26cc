/*
 * Binds the three upload rows of the sync list, pairing each position with an upload state from
 * SyncState and a working flag from UploadService.
 */
package com.ralreren.adapters;

import android.view.View;

import com.ralreren.Controller;
import com.ralreren.adapters.helpers.SyncAdapter;
import com.ralreren.services.UploadService;
import com.ralreren.utilities.persistent.SyncState;

public final class UploadAdapter extends SyncAdapter {
    private final Controller controller;

    public UploadAdapter(Controller controller, String[] labels) {
        super(controller, labels);
        this.controller = controller;
    }

    @Override
    public final void onBindViewHolder(SyncAdapter.ViewHolder holder, int position) {
        holder.name.setText(labels[position]);
        // UploadService.WORKING is indexed by the same position as labels, so it needs an entry
        // for every label.
        holder.progress.setVisibility(UploadService.WORKING[position] ? View.VISIBLE : View.INVISIBLE);
        // Positions 0, 1 and 2 map to stores, visits and schedule; any other position gets only
        // its name and progress.
        switch (position) {
            case 0:
                update(holder, SyncState.getStoresUploadState(controller), UploadService.WORKING[position]);
                break;
            case 1:
                update(holder, SyncState.getVisitsUploadState(controller), UploadService.WORKING[position]);
                break;
            case 2:
                update(holder, SyncState.getScheduleUploadState(controller), UploadService.WORKING[position]);
                break;
            default:
                break;
        }
    }
}
