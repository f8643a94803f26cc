package com.ralreren.fragments.screen;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.R;
import com.ralreren.adapters.ProductsPickAdapter;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.interfaces.IInvalidatable;
import com.ralreren.models.Visit;
import com.ralreren.models.VisitProductCategoryData;
import com.ralreren.utilities.ActionBarMenu;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.listeners.HideKeyboardListener;
import com.ralreren.utilities.listeners.RestartVisitListener;

/**
 * Visit products pick fragment.
 * <p>
 * Contains full manufacturer product list, with the option of selecting one
 * from those lists.
 */
public final class VisitProductsPickFragment extends FragmentScreen implements IInvalidatable {
	// region Private Constants

	private static final class ArgsNames {
		private static final String MANUFACTURER_INDEX = "a";
		private static final String EDITABLE = "b";

		private static final String VISIT = "c";
	}

	// endregion

	// region Variables Declaration

	private Visit visit;
	private ProductsPickAdapter adapter;

	// endregion

	// region Initialization Methods

	public static VisitProductsPickFragment newInstance(final Visit visit, final int manufacturer_index, final boolean editable) {
		VisitProductsPickFragment fragment = new VisitProductsPickFragment();

		Bundle bundle = new Bundle();

		// When clicked to pick more products from Products view,
		// we send visit to this view to be operable
		bundle.putParcelable(ArgsNames.VISIT, visit.clone());

		bundle.putInt(ArgsNames.MANUFACTURER_INDEX, manufacturer_index);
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

		// The arguments hold a clone made in newInstance, so changes here stay local until Done.
		visit = arguments.getParcelable(ArgsNames.VISIT);
		visit.updateProductNamesOnRestore(controller);
	}

	@Override
	public void onDestroyView() {
		HideKeyboardListener.hideKeyboard(layout_wrapper);

		super.onDestroyView();

		adapter = null;
	}

	//endregion

	// region Logic Methods

	@Override
	public boolean onOptionsItemSelected(final MenuItem menu_item) {
		HideKeyboardListener.hideKeyboard(layout_wrapper);

		boolean consumed;

		switch(menu_item.getItemId()) {
			case ActionBarMenu.Id.DONE:
				int index = getArguments().getInt(ArgsNames.MANUFACTURER_INDEX);

				// Done replaces the manufacturer's categories with the adapter's picks and hands
				// the visit back. VisitProductsFragment picks it up through
				// retrieveVisitOnBackNav.
				visit.manufacturers_data[index].product_categories = adapter.data;

				controller.back_nav_transfer_visit = visit;
				controller.onBackPressed();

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
		RecyclerView recycler_view = new RecyclerView(controller);

		int index = getArguments().getInt(ArgsNames.MANUFACTURER_INDEX);
		// The adapter edits the categories returned by cloneProductCategories, not the visit's
		// array, so leaving without Done keeps the visit's selection.
		VisitProductCategoryData[] data = visit.manufacturers_data[index].cloneProductCategories();

		recycler_view.setAdapter(adapter = new ProductsPickAdapter(controller, data));

		recycler_view.setLayoutManager(new LinearLayoutManager(controller));
		recycler_view.setHasFixedSize(true);

		layout_wrapper.removeAllViews();
		layout_wrapper.addView(recycler_view);
	}

	@Override
	public void refreshActionBarIcons() {
		controller.menu.done();
	}

	// endregion

	// region Getters Setters Methods

	@Override
	public String getActionBarTitle() {
		return SC.res.getString(R.string.products_pick_title);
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
		if((visit != null) && (visit.visit_id != Integer.MIN_VALUE)) {
			SA.alert(controller, SC.res.getString(R.string.ad_visit_restart), new RestartVisitListener(controller));
		}
	}

	// endregion
}
