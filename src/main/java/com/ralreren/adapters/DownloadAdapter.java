/*
 * Fills the rows of a download list: each row shows its label and shows a progress indicator while
 * the matching DownloadService.WORKING flag is set. It also hands the category's stored download
 * state, plus that flag, to the inherited update method.
 */
package com.ralreren.adapters;

import android.view.View;

import androidx.annotation.NonNull;

import com.ralreren.Controller;
import com.ralreren.adapters.helpers.SyncAdapter;
import com.ralreren.services.DownloadService;
import com.ralreren.utilities.persistent.SyncState;

public final class DownloadAdapter extends SyncAdapter {

    private final Controller controller;

    public DownloadAdapter(final Controller controller, final String[] labels) {
        super(controller, labels);
        this.controller = controller;
    }

    @Override
    public final void onBindViewHolder(@NonNull final ViewHolder vh, final int position) {
        vh.name.setText(labels[position]);
        // The row position doubles as the index into DownloadService.WORKING, so that array must
        // follow the same order as labels. INVISIBLE rather than GONE keeps the indicator's space
        // in the row layout.
        vh.progress.setVisibility(DownloadService.WORKING[position] ? View.VISIBLE : View.INVISIBLE);
        // Positions 0 to 6 each map to one SyncState getter. Any position past 6 gets only its
        // label and progress visibility.
        switch (position) {
            case 0: update(vh, SyncState.getStoreInfoDownloadState(controller), DownloadService.WORKING[position]); break;
            case 1: update(vh, SyncState.getStoresDownloadState(controller), DownloadService.WORKING[position]); break;
            case 2: update(vh, SyncState.getPollsDownloadState(controller), DownloadService.WORKING[position]); break;
            case 3: update(vh, SyncState.getVisitsDownloadState(controller), DownloadService.WORKING[position]); break;
            case 4: update(vh, SyncState.getManufacturersDownloadState(controller), DownloadService.WORKING[position]); break;
            case 5: update(vh, SyncState.getScheduleDownloadState(controller), DownloadService.WORKING[position]); break;
            case 6: update(vh, SyncState.getSettingsDownloadState(controller), DownloadService.WORKING[position]); break;
        }
    }

}
