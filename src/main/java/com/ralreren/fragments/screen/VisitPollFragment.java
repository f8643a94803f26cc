/*
 * Shows one poll's fields for a visit, for the visit itself, for one of its manufacturers or for
 * one product, and writes the finished poll back into a copy of that visit. The factory methods
 * put a visit clone, the poll level and the array indices into the arguments bundle. onCreateView
 * picks the matching poll data map from the visit, fills in defaults and hands the map to
 * VisitFieldsHelper, which createLayout then renders. On Done, the poll id is stamped at the same
 * level and the visit is handed to the controller before navigating back. The first_exit flag is
 * shared by the back and Done paths and decides whether leaving asks for confirmation.
 */
package com.ralreren.fragments.screen;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;

import com.ralreren.R;
import com.ralreren.fragments.screen.abstracts.AbsLocationFragment;
import com.ralreren.interfaces.IInvalidatable;
import com.ralreren.models.Poll;
import com.ralreren.models.Visit;
import com.ralreren.utilities.ActionBarMenu;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.helpers.VisitFieldsHelper;
import com.ralreren.utilities.listeners.HideKeyboardListener;
import com.ralreren.utilities.listeners.PreviewMoveTouchListener;
import com.ralreren.utilities.listeners.RestartVisitListener;
import com.ralreren.utilities.persistent.AppState;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment used to display poll fields.
 */
public final class VisitPollFragment extends AbsLocationFragment implements IInvalidatable {
	// region Private Constants

	private static final class ArgsNames {
		/**
		 * Keys for the arguments bundle; the three indices address the visit's manufacturers_data
		 * array, then a manufacturer's product_categories, then a category's products, in that
		 * order.
		 */
		private static final String TYPE = "a";
		private static final String MANUFACTURER_INDEX = "b";
		private static final String CATEGORY_INDEX = "c";
		private static final String PRODUCT_INDEX = "d";

		private static final String POLL_ID = "e";
		private static final String EDITABLE = "f";

		private static final String VISIT = "g";
	}

	// endregion

	// region Variables Declaration

	private Visit visit;
	/**
	 * True until the user confirms leaving or finishes with Done; while it is true, an editable
	 * poll asks before going back.
	 */
	private boolean first_exit;
	/**
	 * Holds the poll and its data map; it is built in onCreateView, needed by createLayout and by
	 * validation on Done, and cleared in onDestroyView.
	 */
	private VisitFieldsHelper visit_fields_helper;

	// endregion

	// region Initialization Methods

	public static VisitPollFragment newInstance(final Visit visit, final int poll_id, final boolean editable) {
		// Visit-level poll: no index is used, so the manufacturer index is filled with
		// Integer.MIN_VALUE.
		return newInstance(visit, Poll.TYPE_VISIT, Integer.MIN_VALUE, poll_id, editable);
	}

	public static VisitPollFragment newInstance(final Visit visit, final int type, final int manufacturer_index, final int poll_id, final boolean editable) {
		// Manufacturer-level poll: the category and product indices are not needed and are filled
		// with Integer.MIN_VALUE.
		return newInstance(visit, type, manufacturer_index, Integer.MIN_VALUE, Integer.MIN_VALUE, poll_id, editable);
	}

	public static VisitPollFragment newInstance(final Visit visit, final int type, final int manufacturer_index, final int category_index, final int product_index, final int poll_id, final boolean editable) {
		VisitPollFragment fragment = new VisitPollFragment();

		Bundle bundle = new Bundle();

		// The visit is cloned so edits made on this screen stay out of the caller's object until
		// Done hands them back; a null visit is stored as null and leaves the poll on its default
		// data.
		bundle.putParcelable(ArgsNames.VISIT, (visit == null) ? null : visit.clone());
		bundle.putInt(ArgsNames.TYPE, type);
		bundle.putInt(ArgsNames.MANUFACTURER_INDEX, manufacturer_index);
		bundle.putInt(ArgsNames.CATEGORY_INDEX, category_index);
		bundle.putInt(ArgsNames.PRODUCT_INDEX, product_index);

		bundle.putInt(ArgsNames.POLL_ID, poll_id);
		bundle.putBoolean(ArgsNames.EDITABLE, editable);

		fragment.setArguments(bundle);

		return fragment;
	}

	// endregion

	// region Lifecycle Methods

	@Override
	public void onCreateView(final Bundle bundle) {
		super.onCreateView(bundle);

		Bundle arguments = getArguments();
		Poll poll = Poll.instanceById(controller, arguments.getInt(ArgsNames.POLL_ID));

		boolean editable = isEditable();

		HashMap<Integer, Object> default_poll_data = poll.getDefaultPollData();
		// Starts as the defaults map itself, so when no visit was passed the merge loop below
		// finds every key present and changes nothing.
		HashMap<Integer, Object> poll_data = default_poll_data;

		// Restore previously filled data if it exists
		if((visit = arguments.getParcelable(ArgsNames.VISIT)) != null) {
			int manufacturer_index = arguments.getInt(ArgsNames.MANUFACTURER_INDEX);

			visit.updateProductNamesOnRestore(controller);

			// Type: 2 - manufacturer poll, 4 - product poll, otherwise visit poll
			switch(arguments.getInt(ArgsNames.TYPE)) {
				case Poll.TYPE_MANUFACTURER:
					// poll_data now refers to the map inside the visit, so the defaults merged
					// below are written into the visit's own map.
					poll_data = visit.manufacturers_data[manufacturer_index].poll_data;
					break;

				case Poll.TYPE_PRODUCT:
					int category_index = arguments.getInt(ArgsNames.CATEGORY_INDEX);
					int product_index = arguments.getInt(ArgsNames.PRODUCT_INDEX);

					// Product poll: for example, indices 1, 0 and 3 select the fourth product of
					// the first category of the second manufacturer.
					poll_data = visit.manufacturers_data[manufacturer_index].product_categories[category_index].products[product_index].poll_data;
					break;

				default:
					poll_data = visit.poll_data;
					break;
			}
		}

		// Fill in default values for fields missing from the restored data
		for(Map.Entry<Integer, Object> entry : default_poll_data.entrySet()) {
			// Only missing keys are filled, so a restored answer is never replaced by its default.
			if(!poll_data.containsKey(entry.getKey())) {
				poll_data.put(entry.getKey(), entry.getValue());
			}
		}

		visit_fields_helper = new VisitFieldsHelper(controller, poll, poll_data, editable);

		// Reset each time the view is created, so reopening the screen asks for confirmation
		// again.
		first_exit = true;
	}

	@Override
	public void onDestroyView() {
		// The keyboard is hidden from layout_wrapper before the base class tears the view down.
		HideKeyboardListener.hideKeyboard(layout_wrapper);

		super.onDestroyView();

		visit = null;
		visit_fields_helper = null;
	}

	// endregion

	// region Logic Methods

	@Override
	public boolean onBackPressed() {
		// Read-only polls, and any call made after the user confirmed or pressed Done, return
		// false so navigation goes ahead.
		if(!isEditable() || !first_exit) {
			return false;
		}

		// Both dialog buttons share this listener; only the positive button acts, and any other
		// button leaves first_exit true.
		DialogInterface.OnClickListener dialog_listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Set to false before going back again, so that when this fragment's
						// onBackPressed runs next, the check above returns false instead of
						// showing the dialog.
						first_exit = !first_exit;

						controller.onBackPressed();
						break;
				}
			}
		};

		SA.alert(controller, SC.res.getString(R.string.visit_navigate_back), dialog_listener, dialog_listener, this);

		// first_exit is still true here, so the press is consumed while the dialog is shown.
		return first_exit;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menu_item) {
		HideKeyboardListener.hideKeyboard(layout_wrapper);

		boolean consumed;

		switch(menu_item.getItemId()) {
			case ActionBarMenu.Id.DONE:
				Bundle bundle = getArguments();

				int type = bundle.getInt(ArgsNames.TYPE);
				// Validation is skipped only for visit and manufacturer polls when the app state
				// grants finishing without data; product polls are always validated. Because of
				// short-circuit evaluation, validateFields runs only when that permission does not
				// apply.
				boolean poll_valid = (AppState.hasPermissionToFinishPollWithoutData(controller) && ((type == Poll.TYPE_VISIT) || (type == Poll.TYPE_MANUFACTURER))) || visit_fields_helper.validateFields();

				if(poll_valid) {
					int poll_id = getArguments().getInt(ArgsNames.POLL_ID);
					int manufacturer_index = bundle.getInt(ArgsNames.MANUFACTURER_INDEX);

					// The poll id is recorded at the same level the poll data came from, then the
					// visit copy is placed on the controller for the previous screen.
					switch(type) {
						case Poll.TYPE_VISIT:
							visit.server_poll_id = poll_id;

							controller.back_nav_transfer_visit = visit;
							break;

						case Poll.TYPE_MANUFACTURER:
							visit.manufacturers_data[manufacturer_index].server_poll_id = poll_id;

							controller.back_nav_transfer_visit = visit;
							break;

						case Poll.TYPE_PRODUCT:
							int category_index = bundle.getInt(ArgsNames.CATEGORY_INDEX);
							int product_index = bundle.getInt(ArgsNames.PRODUCT_INDEX);

							visit.manufacturers_data[manufacturer_index].product_categories[category_index].products[product_index].server_poll_id = poll_id;

							controller.back_nav_transfer_visit = visit;
							break;
					}

					// Cleared before navigating back so onBackPressed lets the screen close
					// without the dialog.
					first_exit = false;

					controller.onBackPressed();
				}

				// Done is consumed even when validation fails, which keeps the user on the poll.
				consumed = true;
				break;

			default:
				consumed = false;
				break;
		}

		return consumed;
	}

	// endregion

	// region Rendering Methods

	@Override
	protected void createLayout() {
		NestedScrollView scroll_view = (NestedScrollView)controller.getInflater().inflate(R.layout.fragment_screen_visit_poll, layout_wrapper, false);

		// Initialize fields that aren't discrete components
		AppCompatTextView field_name = scroll_view.findViewById(R.id.name);
		field_name.setText(visit_fields_helper.poll.name);

		// Enable swipe from anywhere
		if(!isEditable()) {
			scroll_view.getChildAt(0).setOnTouchListener(new PreviewMoveTouchListener(controller));
		}

		// The helper adds its field views to the inflated scroll view before that view replaces
		// whatever the wrapper held.
		visit_fields_helper.createLayoutComplete(scroll_view);

		layout_wrapper.removeAllViews();
		layout_wrapper.addView(scroll_view);
	}

	// endregion

	// region Getters Setters Methods

	@Override
	protected boolean isEditable() {
		return getArguments().getBoolean(ArgsNames.EDITABLE);
	}

	@Override
	public String getActionBarTitle() {
		return SC.res.getString(R.string.abt_poll);
	}

	@Override
	public int getActionBarType() {
		return BACK;
	}

	@Override
	public void refreshActionBarIcons() {
		controller.menu.visitPoll(isEditable());
	}

	@Override
	public void invalidate() {
		// Alert the user about the danger of restarting or resuming a visit
		// if he had previously started a visit and its not finished
		if((visit == null) || (visit.visit_id == Integer.MIN_VALUE)) {
			// With no visit, or a visit_id of Integer.MIN_VALUE, only the action bar icons are
			// refreshed; any other id shows the restart warning handled by RestartVisitListener.
			refreshActionBarIcons();
		} else {
			SA.alert(controller, SC.res.getString(R.string.ad_visit_restart), new RestartVisitListener(controller));
		}
	}

	// endregion
}
