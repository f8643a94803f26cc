/*
 * Lists download entries whose labels come from the download_adapter_labels string array, rendered
 * by a DownloadAdapter. The action bar's download item starts DownloadService and shows a toast.
 * invalidate asks the adapter to redraw the rows. The adapter field is set in createLayout and
 * cleared in onDestroyView, so invalidate does nothing while no view exists.
 */
package com.ralreren.fragments.screen;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.R;
import com.ralreren.adapters.DownloadAdapter;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.graphics.ItemDecoration;
import com.ralreren.interfaces.IInvalidatable;
import com.ralreren.services.DownloadService;
import com.ralreren.utilities.ActionBarMenu;
import com.ralreren.utilities.SC;

public final class DownloadFragment extends FragmentScreen implements IInvalidatable {

	// ---------------------------------------------------------------------------------------------
	//
	// NEW INSTANCE
	//
	// ---------------------------------------------------------------------------------------------

	public static DownloadFragment newInstance() {
		// Empty arguments bundle; the screen needs no parameters.
		final DownloadFragment result = new DownloadFragment();
		final Bundle args = new Bundle();
		result.setArguments(args);
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	//
	// VARIABLES
	//
	// ---------------------------------------------------------------------------------------------

	private DownloadAdapter adapter;

	// ---------------------------------------------------------------------------------------------
	//
	// LIFE CYCLE
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Dropping the adapter here is what makes invalidate a no-op after the view is gone,
		// instead of notifying a list that is no longer shown.
		adapter = null;
	}

	// ---------------------------------------------------------------------------------------------
	//
	// CREATE LAYOUT
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	protected final void createLayout() {
		final RecyclerView list = new RecyclerView(controller);
		// The adapter is created and stored in the field in one step, so invalidate can reach it
		// later.
		list.setAdapter(adapter = new DownloadAdapter(controller, SC.res.getStringArray(R.array.download_adapter_labels)));
		list.setLayoutManager(new LinearLayoutManager(controller));
		// Draws 1dp dividers in BLACK_20 between rows.
		list.addItemDecoration(new ItemDecoration(SC.Color.BLACK_20, SC.DP.DP_1));
		// Tells RecyclerView that changes to the adapter's contents do not change the list's own
		// size.
		list.setHasFixedSize(true);

		layout_wrapper.removeAllViews();
		layout_wrapper.addView(list);
	}

	// ---------------------------------------------------------------------------------------------
	//
	// EVENTS
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()){
			case ActionBarMenu.Id.DOWNLOAD:
				// Starts the download service with the flag true, then tells the user through a
				// long toast.
				DownloadService.signal(controller,true);
				Toast.makeText(controller, R.string.sync_network_msg, Toast.LENGTH_LONG).show();
				return true;
		}

		// Any other menu id is reported as not handled, so other handlers can process it.
		return false;
	}

	// ---------------------------------------------------------------------------------------------
	//
	// FRAGMENT
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	public final void refreshActionBarIcons() {
		// Shows the download item that onOptionsItemSelected handles.
		controller.menu.download();
	}

	@Override
	public final int getActionBarType() {
		return MAIN;
	}

	@Override
	public final String getActionBarTitle() {
		return SC.res.getString(R.string.abt_download);
	}

	// ---------------------------------------------------------------------------------------------
	//
	// IINVALIDATABLE
	//
	// ---------------------------------------------------------------------------------------------

	@Override
	public final void invalidate() {
		// The null check covers calls that arrive before createLayout or after onDestroyView.
		if (adapter != null) adapter.notifyDataSetChanged();
	}

}
