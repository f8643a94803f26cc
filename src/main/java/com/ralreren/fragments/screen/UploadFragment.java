/*
 * Shows the upload screen as a list built by UploadAdapter from the upload_adapter_labels strings.
 * The UPLOAD menu item signals UploadService and shows a toast. invalidate asks the adapter to
 * redraw all rows and does nothing before createLayout has made it.
 */
package com.ralreren.fragments.screen;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.R;
import com.ralreren.adapters.UploadAdapter;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.graphics.ItemDecoration;
import com.ralreren.interfaces.IInvalidatable;
import com.ralreren.services.UploadService;
import com.ralreren.utilities.ActionBarMenu;
import com.ralreren.utilities.SC;

public final class UploadFragment extends FragmentScreen implements IInvalidatable {

	public static UploadFragment newInstance() {
		final UploadFragment ret=new UploadFragment();
		ret.setArguments(new Bundle());
		return ret;
	}

	private UploadAdapter adapter;

	@Override
	protected void createLayout() {
		final RecyclerView recycler=new RecyclerView(controller);
		// A new RecyclerView and adapter are made on each createLayout, so adapter refers to the
		// list currently shown.
		recycler.setAdapter(adapter=new UploadAdapter(controller,SC.res.getStringArray(R.array.upload_adapter_labels)));
		recycler.setLayoutManager(new LinearLayoutManager(controller));
		recycler.addItemDecoration(new ItemDecoration(SC.Color.BLACK_20,SC.DP.DP_1));
		recycler.setHasFixedSize(true);

		layout_wrapper.removeAllViews();
		layout_wrapper.addView(recycler);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case ActionBarMenu.Id.UPLOAD:
				// This is the same signal(controller,true) call that onDone in StoreCreditFragment
				// makes after saving a store.
				UploadService.signal(controller,true);
				Toast.makeText(controller, R.string.sync_network_msg, Toast.LENGTH_LONG).show();
				return true;
		}
		return false;
	}

	@Override
	public void refreshActionBarIcons() {
		controller.menu.upload();
	}

	@Override
	public String getActionBarTitle() {
		return SC.res.getString(R.string.abt_upload);
	}

	@Override
	public int getActionBarType() {
		return MAIN;
	}

	@Override
	public void invalidate() {
		if(adapter!=null)
			adapter.notifyDataSetChanged();
	}

}
