/*
 * Edits one store's name, city, address, country, template fields and map position, then saves it
 * through store.credit and signals UploadService. The store is loaded by the id in the arguments
 * in onCreateView and again in invalidate. createLayout fills the inputs from it, and one second
 * later run builds the map, whose MapHelper keeps the chosen position apart from the store. On the
 * done action the inputs are validated and copyDataToStore writes every difference into the store;
 * a changed position asks for confirmation before onDone saves. createLayout must follow
 * onCreateView, because initValues and the field helper read store and store_fields_helper.
 */
package com.ralreren.fragments.screen;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.ralreren.R;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.interfaces.IInvalidatable;
import com.ralreren.models.Store;
import com.ralreren.models.StoreInfo;
import com.ralreren.models.abstracts.FieldsTemplateData;
import com.ralreren.services.UploadService;
import com.ralreren.utilities.ActionBarMenu;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.helpers.LocationHelper;
import com.ralreren.utilities.helpers.StoreFieldsHelper;
import com.ralreren.utilities.helpers.ValidateEditTextHelper;
import com.ralreren.utilities.listeners.HideKeyboardListener;

public final class StoreCreditFragment extends FragmentScreen implements Runnable, View.OnTouchListener, IInvalidatable {

	/**
	 * The id goes into the arguments so onCreateView and invalidate can reload the store by it;
	 * StoresFragment passes Integer.MIN_VALUE from its ADD action.
	 */
	public static StoreCreditFragment newInstance(final int store_id) {
		final StoreCreditFragment ret=new StoreCreditFragment();
		final Bundle b=new Bundle();
		b.putInt(ArgsNames.STORE_ID,store_id);
		ret.setArguments(b);
		return ret;
	}

	private NestedScrollView root;
	private SupportMapFragment map_fragment;
	private MapHelper map_helper;
	private Store store;
	private TextInputLayout[] inputs;
	private AppCompatSpinner country_spinner;
	private StoreFieldsHelper store_fields_helper;
	private ValidateEditTextHelper validate_text_helper;

	public static final class ArgsNames {

		public static final String STORE_ID="a";

	}

	@Override
	protected void createLayout() {
		root=(NestedScrollView)controller.getInflater().inflate(R.layout.fragment_screen_store_credit,layout_wrapper,false);
		validate_text_helper=new ValidateEditTextHelper(root);

		initInputs();
		initCountrySpinner();
		initValues();

		store_fields_helper.createLayoutComplete(root);

		layout_wrapper.removeAllViews();
		layout_wrapper.addView(root);

		// run is posted on this thread's looper one second later, so the map is built after this
		// layout is in the wrapper; run checks destroyed_view because the view can be gone by
		// then.
		new Handler().postDelayed(this,1000);
	}

	@Override
	public void invalidate() {
		// Each refresh below is guarded because invalidate can arrive before createLayout has made
		// the inputs or before run has made map_helper. setLocation moves the marker but leaves
		// location_updated false, so the reloaded position is not counted as an edit.
		store=Store.instanceCreditById(controller,getArguments().getInt(ArgsNames.STORE_ID));
		if(inputs!=null)
			initValues();
		if(map_helper!=null)
			map_helper.setLocation(store.lat,store.lng);
		if(store_fields_helper!=null&&root!=null)
			store_fields_helper.changeTemplateAndPollData(StoreInfo.instance(controller),FieldsTemplateData.clonePollData(store.poll_data));
	}

	@Override
	public void run() {
		if(destroyed_view)
			return;

		// The map fragment must exist first, since initMap and the touch overlay both work on its
		// view.
		initMapFragment();
		initMap();
		addMapTouchViewScrollViewFix();
	}

	@Override
	public void onCreateView(Bundle view_state) {
		super.onCreateView(view_state);
		root=null;
		map_fragment=null;
		map_helper=null;
		// Fields are reset here because the fragment instance can outlive its view. The field
		// helper gets the result of clonePollData rather than store.poll_data itself, so
		// copyDataToStore can compare the edited values with the stored ones.
		store=Store.instanceCreditById(controller,getArguments().getInt(ArgsNames.STORE_ID));
		inputs=null;
		country_spinner=null;
		store_fields_helper=new StoreFieldsHelper(controller,FieldsTemplateData.clonePollData(store.poll_data));
		validate_text_helper=null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// map_helper is null until the delayed run; in that case onMapReady starts tracking later
		// through resume.
		if(map_helper!=null)
			map_helper.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(map_helper!=null)
			map_helper.pause();
	}

	@Override
	public void onDestroyView() {
		HideKeyboardListener.hideKeyboard(layout_wrapper);
		super.onDestroyView();
		root=null;
		inputs=null;
		store=null;
		store_fields_helper=null;
		validate_text_helper=null;
		country_spinner=null;
		if(map_fragment!=null) {
			// commitAllowingStateLoss lets the removal go through even after the activity has
			// saved its state; stop unregisters location updates only if they are running.
			controller.getSupportFragmentManager().
					beginTransaction().
					remove(map_fragment).
					commitAllowingStateLoss();
			map_fragment=null;
		}
		if(map_helper!=null) {
			map_helper.stop();
			map_helper=null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case ActionBarMenu.Id.DONE:
				// Until the delayed map setup has made map_helper, done only consumes the item,
				// since copyDataToStore reads the helper's position. copyDataToStore writes the
				// edits into store before any dialog is shown.
				if(map_helper!=null&&validateStore()) {
					if(copyDataToStore()) {
						if(map_helper.location_updated) {//show a warning for location updates if updates are received
							final DialogInterface.OnClickListener confirm_listener=new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									switch(which) {
										case DialogInterface.BUTTON_POSITIVE:
											onDone();
											return;
										default:// the store is read again, so the next done finds the edits again
											store=Store.instanceCreditById(controller,getArguments().getInt(ArgsNames.STORE_ID));
									}
								}
							};

							// Both buttons share one listener; only the positive button reaches
							// onDone, and the other one takes the copied edits out of store.
							SA.alert(controller,SC.res.getString(R.string.store_credit_done_warning),confirm_listener,confirm_listener,this);
						} else
							onDone();
					} else {//nothing changed
						// When nothing differs the screen closes without onDone, so nothing is
						// credited or uploaded.
						controller.onBackPressedForced();
					}
				}
				return true;
			case ActionBarMenu.Id.LOCATION:
				if(map_helper!=null)//the map is created with a delay
					map_helper.start();
				return true;
		}
		return false;
	}

	private void onDone() {
		// The timestamp is set before store.credit so the saved store carries the time of this
		// save; the screen closes before the upload is signalled.
		store.last_update_timestamp=System.currentTimeMillis();

		store.credit(controller);
		controller.onBackPressedForced();
		UploadService.signal(controller,true);
	}

	@Override
	public String getActionBarTitle() {
		return SC.res.getString(R.string.abt_stores);
	}

	@Override
	public int getActionBarType() {
		return BACK;
	}

	@Override
	public void refreshActionBarIcons() {
		controller.menu.storeCredit();
	}

	private void initInputs() {
		// This order fixes the indices 0 to 2 that initValues and copyDataToStore use; the loop
		// walks them from the last down to 0.
		final int input_ids[]=new int[]{
				R.id.name,
				R.id.city,
				R.id.address
		};

		inputs=new TextInputLayout[input_ids.length];
		for(int i=input_ids.length;i-->0;)
			inputs[i]=root.findViewById(input_ids[i]);
	}

	private void initCountrySpinner() {
		// The spinner position is stored as country_index, so the order of R.array.countries
		// decides what each stored index means.
		final ArrayAdapter<CharSequence> adapter=ArrayAdapter.createFromResource(controller,R.array.countries,R.layout.utils_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		country_spinner=root.findViewById(R.id.country);
		country_spinner.setAdapter(adapter);
	}

	private void initValues() {
		inputs[0].getEditText().setText(store.name);
		inputs[1].getEditText().setText(store.city);
		inputs[2].getEditText().setText(store.address);

		country_spinner.setSelection(store.country_index);
	}

	private void initMapFragment() {
		map_fragment=new SupportMapFragment();
		controller.getSupportFragmentManager().beginTransaction().replace(R.id.map_cnt,map_fragment).commitNowAllowingStateLoss();
		map_helper=this.new MapHelper();
		map_fragment.getMapAsync(map_helper);
	}

	private void initMap() {
		final View map_view=map_fragment.getView();
		final ConstraintLayout map_cnt=layout_wrapper.findViewById(R.id.map_cnt);

		final ConstraintLayout.LayoutParams map_view_params=new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0);
		final ConstraintSet constraint_set=new ConstraintSet();
		{
			// The id android.R.id.mask lets the ConstraintSet address the map view; width
			// MATCH_PARENT, height 0 and ratio "1:1" make it a square as wide as the container.
			map_view.setId(android.R.id.mask);
			map_view.setLayoutParams(map_view_params);

			constraint_set.clone(map_cnt);
			constraint_set.setDimensionRatio(android.R.id.mask,"1:1");
			map_cnt.setConstraintSet(constraint_set);
		}
		map_cnt.removeView(map_cnt.getChildAt(0));
	}

	private void addMapTouchViewScrollViewFix() {//add listener dispatcher to prevent scroll view intercepting map touches
		// An empty full-size view is added on top of the map's view group, so every touch on the
		// map reaches onTouch first.
		final View touch_view=new View(controller);
		final ViewGroup map_view=(ViewGroup)map_fragment.getView();
		final ViewGroup.LayoutParams touch_view_params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

		touch_view.setLayoutParams(touch_view_params);
		map_view.addView(touch_view);
		touch_view.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View view,MotionEvent event) {
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				// On down and up the scroll view is told not to intercept, so a drag on the map
				// pans the map instead of scrolling the form. The overlay is not clickable, so its
				// onTouchEvent normally returns false and the event falls through to the map
				// underneath.
				root.requestDisallowInterceptTouchEvent(true);
				HideKeyboardListener.hideKeyboard(view);
				break;
		}
		return view.onTouchEvent(event);
	}

	/**
	 * Keeps the map, the single marker shown and the position set by a tap or a location fix.
	 * location_updated turns true only through onLocationUpdate, and copyDataToStore copies lat
	 * and lng into the store only then. request_location_updates mirrors whether this object is
	 * registered with LocationHelper, so start and stop never register or unregister twice.
	 */
	private final class MapHelper extends LocationHelper.LocationUpdate implements OnMapReadyCallback, GoogleMap.OnMapClickListener {

		private GoogleMap map;
		private Marker previous_marker;
		private double lat;
		private double lng;
		private boolean request_location_updates;
		private boolean location_updated;

		/**
		 * Reads the outer store, so it can only be built after onCreateView has loaded it;
		 * tracking starts at once only when store.isLocationNeeded() is true.
		 */
		public MapHelper() {
			this.map=null;
			this.lat=store.lat;
			this.lng=store.lng;
			this.request_location_updates=store.isLocationNeeded();
			this.location_updated=false;
		}

		private void setLocation(final double lat,final double lng) {
			this.lat=lat;
			this.lng=lng;
			if(map!=null)
				setMarker(new LatLng(lat,lng),true);
		}

		public void resume() {
			if(this.request_location_updates)
				LocationHelper.startLocationTracking(controller,this);
		}

		public void pause() {
			if(this.request_location_updates)
				LocationHelper.stopLocationTracking(controller,this);
		}

		@Override
		public void onMapReady(GoogleMap map) {
			this.map=map;
			this.previous_marker=null;

			initMap();
			initUISettings();
			// Calling resume here starts tracking even when onResume already ran while map_helper
			// was still null.
			resume();
		}

		/**
		 * Taps go to onMapClick; a marker is placed only when lat differs from Integer.MIN_VALUE.
		 */
		private void initMap() {
			map.setOnMapClickListener(this);
			if(this.lat!=Integer.MIN_VALUE)//no location stored yet
				setMarker(new LatLng(this.lat,this.lng),true);
		}

		private void initUISettings() {
			final UiSettings ui_settings=map.getUiSettings();
			ui_settings.setZoomControlsEnabled(true);
		}

		private void setMarker(final LatLng lat_lng,final boolean animate_zoom) {
			final MarkerOptions marker_options=new MarkerOptions();
			// Removing the old marker keeps at most one on the map. Taps pass animate_zoom false
			// so the camera stays put, while fixes and loaded positions zoom to level 17.
			if(this.previous_marker!=null)
				this.previous_marker.remove();

			marker_options.position(lat_lng);
			this.previous_marker=map.addMarker(marker_options);

			if(animate_zoom)
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(lat_lng,MAP_ZOOM));
		}

		private static final int MAP_ZOOM=17;

		private void onLocationUpdate(final double lat,final double lng) {
			this.lat=lat;
			this.lng=lng;
			this.location_updated=true;
		}

		@Override
		public void onMapClick(LatLng lat_lng) {
			// The tap is recorded and tracking stopped, so a later fix cannot move the marker off
			// the tapped spot; the LOCATION action restarts it.
			setMarker(lat_lng,false);
			onLocationUpdate(lat_lng.latitude,lat_lng.longitude);
			stop();
		}

		@Override
		public void onLocationUpdate(Location location) {
			// A fix that arrives before the map is ready is still recorded, and initMap draws it
			// once onMapReady runs.
			if(map!=null)
				setMarker(new LatLng(location.getLatitude(),location.getLongitude()),true);
			onLocationUpdate(location.getLatitude(),location.getLongitude());
		}

		private void start() {
			if(!this.request_location_updates) {
				this.request_location_updates=true;
				LocationHelper.startLocationTracking(controller,this);
			}
		}

		private void stop() {
			if(this.request_location_updates) {
				LocationHelper.stopLocationTracking(controller,this);
				this.request_location_updates=false;
			}
		}

	}

	private boolean validateStore() {
		// Inputs are checked in order and the loop stops at the first invalid one; the template
		// fields are checked only when all three pass.
		for(int i=0;i<inputs.length;i++)
			if(!validate_text_helper.validateEditText(inputs[i]))
				return false;
		return store_fields_helper.validateFields();
		//no need to validate location
	}

	private boolean copyDataToStore() {
		// Each differing value is written straight into store and sets changed. For example,
		// changing only the city from "A" to "B" sets store.city to "B", leaves the rest as it was
		// and returns true. The position counts only after a tap or fix, and the doubles are
		// compared with !=, so a fix at the stored spot changes nothing.
		boolean changed;

		{
			changed=!store.poll_data.equals(store_fields_helper.poll_data);
			if(changed)
				store.poll_data=store_fields_helper.poll_data;
		}

		{
			String value;

			value=inputs[0].getEditText().getText().toString();
			if(!value.equals(store.name)) {
				changed=true;
				store.name=value;
			}

			value=inputs[1].getEditText().getText().toString();
			if(!value.equals(store.city)) {
				changed=true;
				store.city=value;
			}

			value=inputs[2].getEditText().getText().toString();
			if(!value.equals(store.address)) {
				changed=true;
				store.address=value;
			}

			if(country_spinner.getSelectedItemPosition()!=store.country_index) {
				changed=true;
				store.country_index=country_spinner.getSelectedItemPosition();
			}
		}

		if(map_helper.location_updated) {
			if(map_helper.lat!=store.lat) {
				changed=true;
				store.lat=map_helper.lat;
			}

			if(map_helper.lng!=store.lng) {
				changed=true;
				store.lng=map_helper.lng;
			}
		}

		return changed;
	}

}
