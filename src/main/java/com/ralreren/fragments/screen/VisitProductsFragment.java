/*
 * Lists one manufacturer's products within a visit so their data can be filled in, validated and
 * handed back to the previous screen. The factories store a visit clone with the products' poll id
 * set, plus the manufacturer index and the store name. onCreateView prefers a visit returned
 * through the controller's back navigation over the stored copy. createLayout builds a
 * ProductsAdapter and shows either a RecyclerView or an empty placeholder. Done validates through
 * the adapter; on failure, the screen scrolls toward the invalid row and ScrollListener finishes
 * the check once scrolling stops. The scroll position and the visit are written back into the
 * arguments on destroy and on state save.
 */
package com.ralreren.fragments.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.R;
import com.ralreren.adapters.ProductsAdapter;
import com.ralreren.fragments.screen.abstracts.AbsImagesFragment;
import com.ralreren.graphics.ItemDecoration;
import com.ralreren.interfaces.IInvalidatable;
import com.ralreren.models.Store;
import com.ralreren.models.Visit;
import com.ralreren.models.VisitManufacturerData;
import com.ralreren.utilities.ActionBarMenu;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.helpers.SearchableFragmentHelper;
import com.ralreren.utilities.helpers.VisitImagesHelper;
import com.ralreren.utilities.listeners.HideKeyboardListener;
import com.ralreren.utilities.listeners.RestartVisitListener;
import com.ralreren.utilities.persistent.AppState;

/**
 * Visit products contains Manufacturers products.
 */
public final class VisitProductsFragment extends AbsImagesFragment implements IInvalidatable, SearchableFragmentHelper.ISearchableFragment {
	// region Inner Classes

	private final class ScrollListener extends RecyclerView.OnScrollListener {
		/**
		 * Completes a pending validation. validateInvalidPosition can only mark a row once it is
		 * laid out, so after a smooth scroll settles to idle it is called again. For example, with
		 * invalid_position 40 off screen, the first call scrolls, and the idle event then finds
		 * row 40 and validates it.
		 */
		@Override
		public void onScrollStateChanged(final RecyclerView recycler_view, final int new_state) {
			if((invalid_position != Integer.MIN_VALUE) && (new_state == RecyclerView.SCROLL_STATE_IDLE)) {
				validateInvalidPosition();
			}
		}

	}

	// endregion

	// region Private Constants

	private static final class ArgsNames {
		/**
		 * Keys for the arguments bundle; SCROLL_VALUE and VISIT are rewritten as the screen is
		 * left, so a re-created view starts from the latest values.
		 */
		private static final String MANUFACTURER_INDEX = "a";
		private static final String EDITABLE = "b";

		private static final String STATUSES = "c";
		private static final String SCROLL_VALUE = "d";

		private static final String VISIT = "e";

		private static final String STORE_NAME = "f";
	}

	// endregion

	// region Variables Declaration

	private ProductsAdapter adapter;
	/**
	 * Refers into visit.manufacturers_data, so setting complete on it changes the visit that Done
	 * hands back.
	 */
	private VisitManufacturerData manufacturer_data;

	/**
	 * Adapter position of a row that failed validation, or Integer.MIN_VALUE when no check is
	 * pending.
	 */
	private int invalid_position;
	/**
	 * True until the user confirms leaving or finishes with Done; while it is true, an editable
	 * screen asks before going back.
	 */
	private boolean first_exit;

	/**
	 * Stays null when there are no products; saveScrollValue checks for that.
	 */
	private RecyclerView recycler_view;

	private SearchableFragmentHelper searchable_fragment_helper;

	// endregion

	// region Initialization Methods

	public static VisitProductsFragment newInstance(final Context context, final Visit visit, final int manufacturer_index, final int server_poll_id, final boolean editable) {
		// Resolves the store name from the visit's store id, for use as the action bar subtitle.
		String store_name = Store.instanceCreditById(context, visit.store_id).name;

		return newInstance(store_name, visit, manufacturer_index, server_poll_id, editable);
	}

	public static VisitProductsFragment newInstance(final String store_name, final Visit visit, final int manufacturer_index, final int server_poll_id, final boolean editable) {
		VisitProductsFragment fragment = new VisitProductsFragment();

		Bundle bundle = new Bundle();

		// Here we should initialize visit products poll id,
		// so we can fill layout with it.
		Visit visit_clone = visit.clone();
		visit_clone.updateProductsPollIdByManufacturerIndex(manufacturer_index, server_poll_id);

		bundle.putParcelable(ArgsNames.VISIT, visit_clone);

		bundle.putInt(ArgsNames.MANUFACTURER_INDEX, manufacturer_index);
		bundle.putBoolean(ArgsNames.EDITABLE, editable);

		// Persist statuses
		bundle.putIntegerArrayList(ArgsNames.STATUSES, null);
		// Starts at the top; saveScrollValue replaces this with the first fully visible row.
		bundle.putInt(ArgsNames.SCROLL_VALUE, 0);

		// Shown as the action bar subtitle
		bundle.putString(ArgsNames.STORE_NAME, store_name);

		fragment.setArguments(bundle);

		return fragment;
	}

	// endregion

	// region Lifecycle Methods

	@Override
	public void onCreateView(final Bundle bundle) {
		super.onCreateView(bundle);

		Bundle arguments = getArguments();

		// A visit returned by retrieveVisitOnBackNav takes priority over the stored copy, and it
		// is written into the arguments so a later re-creation starts from it. The child screens
		// here, this fragment's poll and picker, put their edited visit into
		// back_nav_transfer_visit before going back.
		Visit visit_from_back_nav = controller.retrieveVisitOnBackNav();

		if(visit_from_back_nav != null) {
			visit = visit_from_back_nav;
			arguments.putParcelable(ArgsNames.VISIT, visit_from_back_nav);
		} else {
			visit =  arguments.getParcelable(ArgsNames.VISIT);
		}

		// Update product names on back nav.
		visit.updateProductNamesOnRestore(controller);

		// The stored manufacturer index must be valid for manufacturers_data.
		manufacturer_data = visit.manufacturers_data[arguments.getInt(ArgsNames.MANUFACTURER_INDEX)];

		visit_images_helper = new VisitImagesHelper(controller, visit.getStorageDir(), isEditable());

		// No invalid row is pending, and no list exists until createLayout runs.
		invalid_position = Integer.MIN_VALUE;
		first_exit = true;
		recycler_view = null;

		// Search items start as null and are filled in by createLayout once the adapter exists.
		searchable_fragment_helper = new SearchableFragmentHelper(null, ProductsAdapter.ProductSearch.class);
	}

	@Override
	public void onDestroyView() {
		HideKeyboardListener.hideKeyboard(layout_wrapper);

		// Scroll and visit are saved before the fields are cleared, since both save methods read
		// recycler_view and visit and do nothing when those are null.
		saveScrollValue();
		saveVisitState();

		visit = null;
		manufacturer_data = null;
		adapter = null;
		recycler_view = null;

		searchable_fragment_helper = null;

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		// Persist Fragment state
		saveScrollValue();
		// The state goes into the fragment's arguments bundle, not into the passed bundle.
		saveVisitState();
	}

	//endregion

	// region Logic Methods

	@Override
	public boolean onBackPressed() {
		// Hide search if it is visible
		if(controller.menu.hideSearch(true)) {
			// An open search view takes the back press first.
			return true;
		}

		// Ask for confirmation before leaving an editable visit
		if(!isEditable() || !first_exit) {
			// Read-only screens, and any call made after confirming or after Done, let navigation
			// go ahead.
			return false;
		}

		DialogInterface.OnClickListener dialog_listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Set to false before going back again, so the check above lets the next
						// pass through.
						first_exit = !first_exit;

						controller.onBackPressed();
						break;
				}
			}
		};

		SA.alert(controller, SC.res.getString(R.string.visit_navigate_back), dialog_listener, dialog_listener, this);

		// Still true here, so the press is consumed while the dialog is shown.
		return first_exit;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menu_item) {
		HideKeyboardListener.hideKeyboard(layout_wrapper);

		boolean consumed;

		switch(menu_item.getItemId()) {
			case ActionBarMenu.Id.DONE:
				// With the permission, the adapter is not validated and invalid_position keeps its
				// value. Otherwise the result of adapter.validate() is stored, where
				// Integer.MIN_VALUE means every row passed.
				if(AppState.hasPermissionToFinishPollWithoutData(controller) || ((invalid_position = adapter.validate()) == Integer.MIN_VALUE)) {
					// Marks this manufacturer's products as done inside the visit copy that is
					// passed back.
					manufacturer_data.complete = true;

					controller.back_nav_transfer_visit = visit;

					first_exit = false;
					controller.onBackPressed();
				} else {
					// Validates the row if it is on screen; otherwise it starts a scroll that
					// ScrollListener follows up.
					validateInvalidPosition();
				}

				consumed = true;
				break;

			case ActionBarMenu.Id.PRODUCT:
				Bundle arguments = getArguments();

				// Opens the picker with the current visit; its Done puts the edited visit into
				// back_nav_transfer_visit.
				controller.redirect(VisitProductsPickFragment.newInstance(visit, arguments.getInt(ArgsNames.MANUFACTURER_INDEX), isEditable()));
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
		int manufacturer_index = getArguments().getInt(ArgsNames.MANUFACTURER_INDEX);

		View content;
		// Show a placeholder when there are no products
		if((adapter = new ProductsAdapter(controller, visit, manufacturer_index, visit_images_helper, isEditable())).getItemCount() != 0) {
			ItemDecoration item_decoration = new ItemDecoration(SC.Color.GRAY_240, SC.DP.DP_1);
			// Search items come from the same adapter, so a match's position is a position in this
			// list.
			searchable_fragment_helper.items = adapter.computeSearchArray();

			// One-pixel-density separators in gray are drawn only at the positions the adapter
			// computes.
			item_decoration.addViewPositionForDecoration(adapter.computePositionsToDecorate());

			content = recycler_view = new RecyclerView(controller);
			recycler_view.setAdapter(adapter);
			recycler_view.addItemDecoration(item_decoration);
			recycler_view.setLayoutManager(new LinearLayoutManager(controller));
			recycler_view.addOnScrollListener(new ScrollListener());

			// Runs after the layout manager is attached, since restoreScrollValue reads it from
			// recycler_view.
			restoreScrollValue();
		} else {
			AppCompatTextView empty_view = (AppCompatTextView)controller.getInflater().inflate(R.layout.utils_no_entries, layout_wrapper, false);
			empty_view.setText(R.string.man_product_no_products);

			content = empty_view;
		}

		layout_wrapper.removeAllViews();
		layout_wrapper.addView(content);
	}

	@Override
	public void refreshActionBarIcons() {
		controller.menu.visitProducts(isEditable());
	}

	// endregion

	// region Getters Setters Methods

	private void validateInvalidPosition() {
		// findViewByPosition returns non-null only for rows that are currently laid out; that row
		// is then validated and the pending position is cleared.
		if(recycler_view.getLayoutManager().findViewByPosition(invalid_position) != null) {
			adapter.validate(invalid_position);

			invalid_position = Integer.MIN_VALUE;
		} else {
			recycler_view.smoothScrollToPosition(invalid_position);
		}
	}

	@Override
	public SearchableFragmentHelper.ISearchableFragment.Item[] getSearchItems() {
		// Returns an empty array once the view is destroyed and the helper is null.
		if(searchable_fragment_helper == null) {
			return new SearchableFragmentHelper.ISearchableFragment.Item[0];
		}

		return searchable_fragment_helper.items;
	}

	@Override
	public void setSearchTerm(final String search_term) {
		// Hide Search view without popping one more action bar.
		controller.menu.hideSearchNoTrigger(true);

		// A false result from the helper leaves the list unchanged.
		if(!searchable_fragment_helper.setSearchTerm(search_term)) {
			return;
		}

		ProductsAdapter.ProductSearch product = (ProductsAdapter.ProductSearch)searchable_fragment_helper.filterDataFirstMatch();

		if(product == null) {
			Toast.makeText(controller, R.string.tst_product_missing_msg, Toast.LENGTH_SHORT).show();
		} else {
			// Use animate search position flag for animate element when scrolling is completed.
			adapter.animate_search_position = product.position;
			// Rebinds the matching row so the adapter sees animate_search_position, then jumps to
			// that row.
			adapter.notifyItemChanged(product.position);

			recycler_view.scrollToPosition(product.position);

			// Always reset search string after search complete.
			searchable_fragment_helper.setSearchTerm(null);
		}
	}

	@Override
	public String getActionBarSubtitle() {
		return getArguments().getString(ArgsNames.STORE_NAME);
	}

	private void saveScrollValue() {
		if(recycler_view == null) {
			return;
		}

		LinearLayoutManager linear_layout_manager = (LinearLayoutManager)recycler_view.getLayoutManager();
		// Stores the first fully visible adapter position so restoreScrollValue brings that row
		// back on the next createLayout.
		getArguments().putInt(ArgsNames.SCROLL_VALUE, linear_layout_manager.findFirstCompletelyVisibleItemPosition());
	}

	private void restoreScrollValue() {
		LinearLayoutManager linear_layout_manager = (LinearLayoutManager)recycler_view.getLayoutManager();
		linear_layout_manager.scrollToPosition(getArguments().getInt(ArgsNames.SCROLL_VALUE));
	}

	private void saveVisitState() {
		// If it's destroyed before it's even created, then don't save statuses
		if(visit == null) {
			return;
		}

		// Writes the possibly edited visit into the arguments, so the next onCreateView reads it
		// when no back-navigation visit is waiting.
		getArguments().putParcelable(ArgsNames.VISIT, visit);
	}

	@Override
	protected boolean isEditable() {
		return getArguments().getBoolean(ArgsNames.EDITABLE);
	}

	@Override
	public String getActionBarTitle() {
		Bundle bundle = getArguments();
		// The title is the selected manufacturer's name, taken from the current visit.
		return visit.manufacturers_data[bundle.getInt(ArgsNames.MANUFACTURER_INDEX)].manufacturer_name;
	}

	@Override
	public int getActionBarType() {
		return BACK;
	}

	// endregion

	// region Events Methods

	@Override
	public void invalidate() {
		// Alert the user about the danger of restarting or resuming a visit
		// if he had previously started a visit and its not finished
		if((visit == null) || (visit.visit_id == Integer.MIN_VALUE)) {
			// With no visit, or a visit_id of Integer.MIN_VALUE, only the icons are refreshed; any
			// other id shows the restart warning.
			refreshActionBarIcons();
		} else {
			SA.alert(controller, SC.res.getString(R.string.ad_visit_restart), new RestartVisitListener(controller));
		}
	}

	// endregion
}
