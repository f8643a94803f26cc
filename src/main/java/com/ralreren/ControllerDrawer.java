/*
 * Adds a left-side navigation drawer on top of ControllerNetworking. The drawer list is built in
 * initFields right after the parent has set up its views, so the adapter and layout exist before
 * any action-bar refresh uses them. Each action-bar refresh also marks the current screen's row in
 * the drawer and locks the drawer shut on screens that are not MAIN. The back key and the toolbar
 * home button both check whether the drawer is open or allowed before falling back to normal
 * navigation.
 */
package com.ralreren;

import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.adapters.DrawerAdapter;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.graphics.ItemDecoration;
import com.ralreren.utilities.SC;

public class ControllerDrawer extends ControllerNetworking implements DrawerLayout.DrawerListener
{
	public DrawerAdapter drawer_adapter;
	private RecyclerView drawer;
	private DrawerLayout drawer_layout;

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		this.drawer = null;
		this.drawer_adapter = null;
		this.drawer_layout = null;
	}

	@Override
	public void onBackPressedForced()
	{
		// An open drawer absorbs the back press by closing; only a closed drawer lets the screen
		// or back stack handle it.
		if (this.drawer_layout.isDrawerOpen(Gravity.LEFT)) {
			this.drawer_layout.closeDrawer(Gravity.LEFT);
		} else {
			super.onBackPressedForced();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final int id = item.getItemId();
		switch (id) {
			case android.R.id.home: {
				// On MAIN screens the home icon is the menu icon and opens the drawer. On other
				// screens it acts as back, through onBackPressed, so an UNDISMISSIBLE fragment
				// still blocks it.
				if (this.getFragmentScreen().getActionBarType() == FragmentScreen.MAIN)
					this.drawer_layout.openDrawer(Gravity.LEFT);
				else
					this.onBackPressed();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDrawerOpened(@NonNull final View view)
	{
		((DrawerAdapter) ((RecyclerView) view).getAdapter())
			.invalidateScheduleNotification();
	}
	@Override
	public void onDrawerClosed(@NonNull final View view)
	{

	}
	@Override
	public void onDrawerSlide(@NonNull final View view, final float slideOffset)
	{

	}
	@Override
	public void onDrawerStateChanged(final int newState)
	{

	}

	@Override
	public void invalidateActionBar()
	{
		super.invalidateActionBar();
		this.drawer_adapter.invalidateActivePosition();
		// On non-MAIN screens the drawer is locked closed, so a swipe cannot open it either.
		this.drawer_layout.setDrawerLockMode(
			this.getFragmentScreen().getActionBarType() == FragmentScreen.MAIN
			? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override
	protected void initFields()
	{
		super.initFields();
		this.initDrawer();
	}
	private void initDrawer()
	{
		final ItemDecoration decoration = new ItemDecoration(SC.Color.GRAY_54, SC.DP.DP_1);
		decoration.addViewPositionForDecoration(2);
		decoration.addViewPositionForDecoration(6);

		this.drawer = this.findViewById(R.id.drawer);
		// The DrawerLayout is taken as the direct parent of the list, so the layout must nest the
		// list directly in it.
		this.drawer_layout = (DrawerLayout) this.drawer.getParent();
		this.drawer_layout.addDrawerListener(this);

		this.drawer.setAdapter(this.drawer_adapter = new DrawerAdapter(this, this.drawer_layout));
		this.drawer.setLayoutManager(new LinearLayoutManager(this));
		this.drawer.addItemDecoration(decoration);
		this.drawer.setHasFixedSize(true);
	}
}
