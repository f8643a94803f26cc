/*
 * Shows every store in a searchable list, sorted either by name or by distance from the device's
 * current location. createLayout shows a loading view while CreateLayout loads the items off the
 * UI thread. runOnUI hands them to SearchableFragmentHelper, and createLayoutWithFilteredData
 * builds the list or an empty message from the filtered result. The fab toggles location tracking,
 * and each fix from LocationUtility resorts the adapter's array in place through compare. The mode
 * and search term are kept in the arguments, so a recreated view starts in the same state.
 */
package com.ralreren.fragments.screen;

import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralreren.R;
import com.ralreren.adapters.StoresAdapter;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.graphics.ItemDecoration;
import com.ralreren.interfaces.IInvalidatable;
import com.ralreren.models.Store;
import com.ralreren.models.struct.StoreFragmentItem;
import com.ralreren.utilities.ActionBarMenu;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJob;
import com.ralreren.utilities.helpers.LocationHelper;
import com.ralreren.utilities.helpers.SearchableFragmentHelper;
import com.ralreren.utilities.listeners.HideKeyboardListener;
import com.ralreren.utilities.persistent.AppState;

import java.util.Arrays;
import java.util.Comparator;

public final class StoresFragment extends FragmentScreen implements View.OnClickListener, IInvalidatable, SearchableFragmentHelper.ISearchableFragment, Comparator<StoreFragmentItem> {

	public static final int MODE_LATEST = 1;
	public static final int MODE_ALPHABETICAL = 2;

	public static StoresFragment newInstance(final int mode) {
		final StoresFragment ret=new StoresFragment();
		final Bundle b=new Bundle();
		b.putInt(ArgsNames.MODE,mode);
		ret.setArguments(b);
		return ret;
	}

	private RecyclerView recycler_layout;
	private StoresAdapter adapter;

	private FloatingActionButton fab;
	private LocationUtility location_utility;

	private SearchableFragmentHelper searchable_fragment_helper;

	private static final class ArgsNames {

		private static final String MODE = "a";
		private static final String SEARCH_TERM = "b";

	}

	@Override
	public void onCreateView(Bundle view_state) {
		super.onCreateView(view_state);
		final Bundle args=getArguments();

		recycler_layout=null;
		adapter=null;
		fab=null;

		// A MODE of MODE_LATEST means no tracking and name order; any other value creates
		// LocationUtility, giving distance order once a fix arrives.
		location_utility=getArguments().getInt(ArgsNames.MODE)==MODE_LATEST?null:new LocationUtility();

		searchable_fragment_helper=new SearchableFragmentHelper(args.getString(ArgsNames.SEARCH_TERM,null),StoreFragmentItem.class);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(location_utility!=null)
			LocationHelper.startLocationTracking(controller,location_utility);
	}

	@Override
	public void onPause() {
		super.onPause();
		if(location_utility!=null)
			LocationHelper.stopLocationTracking(controller,location_utility);
	}

	@Override
	public void onDestroyView() {
		HideKeyboardListener.hideKeyboard(layout_wrapper);
		recycler_layout=null;
		adapter=null;
		fab=null;
		if(location_utility!=null) {
			LocationHelper.stopLocationTracking(controller,location_utility);
			location_utility=null;
		}
		{
			// The search term is written back into the arguments before the helper is dropped, so
			// onCreateView restores it for the next view.
			getArguments().putString(ArgsNames.SEARCH_TERM,searchable_fragment_helper.search_term);
			searchable_fragment_helper=null;
		}
		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case ActionBarMenu.Id.ADD:
				controller.redirect(StoreCreditFragment.newInstance(Integer.MIN_VALUE));
				return true;
		}
		return false;
	}

	@Override
	public boolean onBackPressed() {
		return controller.menu==null?false:controller.menu.hideSearch(false);
	}

	@Override
	protected void createLayout() {
		layout_wrapper.removeAllViews();
		layout_wrapper.addView(SA.getLoadingView(controller));
		// The loading view stays until CreateLayout's runOnUI replaces the wrapper's content.
		AsyncJob.executeAsyncJob(new CreateLayout());
	}

	public void createLayoutWithFilteredData() {
		// A new root is inflated on every call, including each search change, so the list, the
		// empty message and the fab are rebuilt each time. With no matches the list view is
		// swapped for a message chosen by whether a search term is set, and no adapter is created.
		final FrameLayout root=(FrameLayout)controller.getInflater().inflate(R.layout.fragment_screen_stores,layout_wrapper,false);

		final StoreFragmentItem[] filtered_data=(StoreFragmentItem[])this.searchable_fragment_helper.filterData();

		if(filtered_data.length==0) {
			final AppCompatTextView no_entries=(AppCompatTextView)controller.getInflater().inflate(R.layout.utils_no_entries,layout_wrapper,false);
			no_entries.setText(
					this.searchable_fragment_helper.search_term==null?
							R.string.stores_no_entries:
							R.string.stores_no_search_entries
			);
			{
				root.removeView(root.findViewById(R.id.list));
				root.addView(no_entries);
			}
		} else
			initList(root,filtered_data);

		fab=root.findViewById(R.id.fab);

		fab.setOnClickListener(this);
		// The fab's alpha shows the current mode from the start.
		invalidateFab();

		layout_wrapper.removeAllViews();
		layout_wrapper.addView(root);
	}

	private void initList(final View root,final StoreFragmentItem[] sorted_stores) {
		this.recycler_layout=root.findViewById(R.id.list);

		// Sorting is done in place on the filtered array before the adapter gets it, so the list
		// is in name order until a location fix arrives.
		Arrays.sort(sorted_stores,this);

		recycler_layout.setAdapter(this.adapter=new StoresAdapter(controller,sorted_stores));
		recycler_layout.setLayoutManager(new LinearLayoutManager(controller));
		recycler_layout.addItemDecoration(new ItemDecoration(SC.Color.BLACK_20,SC.DP.DP_1));
		recycler_layout.setHasFixedSize(true);
	}

	@Override
	public void refreshActionBarIcons() {
		controller.menu.stores(AppState.hasPermissionAddStore(controller));
		if(searchable_fragment_helper!=null)
			controller.menu.restoreSearchState(searchable_fragment_helper.search_term,false);
	}

	@Override
	public String getActionBarTitle() {
		return SC.res.getString(R.string.abt_stores);
	}

	@Override
	public String getActionBarSubtitle() {
		// The subtitle follows location_utility: name order when it is null, nearest first
		// otherwise.
		return SC.res.getString(this.location_utility==null?R.string.abt_stores_sort_alphabetically:R.string.abt_stores_sort_nearest);
	}

	@Override
	public int getActionBarType() {
		return MAIN;
	}

	@Override
	public void onClick(View v) {
		final Bundle args=getArguments();
		// Turning tracking on does not resort at once; the first fix calls sortExistingData.
		// Turning it off resorts by name straight away. The new mode goes into the arguments so a
		// recreated view keeps it.
		if(this.location_utility==null) {
			args.putInt(ArgsNames.MODE,MODE_ALPHABETICAL);
			this.location_utility=new LocationUtility();
			LocationHelper.startLocationTracking(controller,this.location_utility);
		} else {
			args.putInt(ArgsNames.MODE,MODE_LATEST);
			LocationHelper.stopLocationTracking(controller,this.location_utility);
			this.location_utility=null;
			sortExistingData();
		}

		invalidateFab();
		controller.action_bar.setSubtitle(getActionBarSubtitle());
	}

	@Override
	public void invalidate() {
		refreshActionBarIcons();
		createLayoutSignal();
	}

	@Override
	public int compare(StoreFragmentItem a,StoreFragmentItem b) {
		// Until the first fix lat is still Integer.MIN_VALUE, so items fall back to name order;
		// once it is set, the nearer store comes first.
		if(this.location_utility!=null&&this.location_utility.lat!=Integer.MIN_VALUE) {//null checked - latitude is enough
			final float distA=geoDist(a.lat,a.lng,this.location_utility.lat,this.location_utility.lng);
			final float distB=geoDist(b.lat,b.lng,this.location_utility.lat,this.location_utility.lng);
			if(distA==distB)
				return 0;
			else
				return distA<distB?-1:1;
		}
		return a.name.compareToIgnoreCase(b.name);
	}

	private static float geoDist(final double lata,final double lnga,final double latb,final double lngb) {
		//haversine distance in km
		final double earthRadius=6371;

		// Example: two points one degree of latitude apart on the same meridian give dLat of about
		// 0.017453 rad, a half-sine of about 0.0087265 and a of about 7.615e-5; c comes to about
		// 0.017453, and times 6371 that is about 111.2 km. Values are narrowed to float, which
		// still orders the stores.
		final float dLat=(float)Math.toRadians(latb-lata);
		final float dLng=(float)Math.toRadians(lngb-lnga);

		final float sindLat=(float)Math.sin(dLat*0.5);
		final float sindLng=(float)Math.sin(dLng*0.5);

		final float a=(float)(sindLat*sindLat+
				Math.cos(Math.toRadians(lata))*Math.cos(Math.toRadians(latb))*
				sindLng*sindLng);

		final float c=(float)(2*Math.atan2(Math.sqrt(a),Math.sqrt(1-a)));
		return c*(float)earthRadius;
	}

	private void sortExistingData() {
		// adapter is null until initList has run once, and then there is nothing to resort.
		if(this.adapter==null)
			return;

		// adapter.data is sorted in place and the whole list redrawn, since any row may move.
		Arrays.sort(adapter.data,this);
		adapter.notifyDataSetChanged();
	}

	private void invalidateFab() {
		// Half alpha, 128 of 255, marks the fab as off while no location is tracked.
		this.fab.getDrawable().setAlpha(this.location_utility==null?128:255);
	}

	private final class LocationUtility extends LocationHelper.LocationUpdate {

		private double lat;
		private double lng;

		public LocationUtility() {
			// Integer.MIN_VALUE in lat marks no fix yet, which compare checks; lng stays unset
			// until the first fix.
			this.lat=Integer.MIN_VALUE;
		}

		@Override
		public void onLocationUpdate(Location location) {
			this.lat=location.getLatitude();
			this.lng=location.getLongitude();
			// Every fix resorts the shown list, so the order follows the device as it moves.
			sortExistingData();
		}

	}

	private final class CreateLayout extends AsyncJob<Object,Object,StoreFragmentItem[]> {

		private CreateLayout() {
			super(StoresFragment.this.controller);
		}

		@Override
		protected StoreFragmentItem[] runOnBackground(Object... args) {
			return Store.allForStoresFragment(StoresFragment.this.controller);
		}

		@Override
		protected void runOnUI(StoreFragmentItem[] result) {
			// The load can finish after the view is gone, and then the result is dropped.
			if(StoresFragment.this.destroyed_view)
				return;

			StoresFragment.this.searchable_fragment_helper.items=result;

			createLayoutWithFilteredData();
		}

	}

	@Override
	public SearchableFragmentHelper.ISearchableFragment.Item[] getSearchItems() {
		// After onDestroyView the helper is null and an empty array is returned.
		return this.searchable_fragment_helper==null?(new SearchableFragmentHelper.ISearchableFragment.Item[0]):this.searchable_fragment_helper.items;
	}

	@Override
	public void setSearchTerm(String term) {
		// The list is rebuilt only when the helper reports that the term changed.
		if(this.searchable_fragment_helper.setSearchTerm(term))
			createLayoutWithFilteredData();
	}

}
