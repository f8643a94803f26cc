/*
 * Shows a list of visit history entries that are loaded off the UI thread and narrowed by a search
 * term. createLayout shows a loading view and starts CreateLayout. Its background step fetches the
 * history for the store id in the arguments, and its UI step hands the result to the search
 * helper, then builds the screen through createLayoutWithFilteredData. The search term survives
 * view recreation because onDestroyView writes it into the arguments and onCreateView reads it
 * back. The store id Integer.MIN_VALUE gives a search icon and the default subtitle; any other id
 * gives no icons and the store's name as subtitle.
 */
package com.ralreren.fragments.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.R;
import com.ralreren.adapters.VisitsAdapter;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.graphics.ItemDecoration;
import com.ralreren.interfaces.IInvalidatable;
import com.ralreren.models.Store;
import com.ralreren.models.Visit;
import com.ralreren.models.struct.VisitHistory;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJob;
import com.ralreren.utilities.helpers.SearchableFragmentHelper;

public final class VisitsFragment extends FragmentScreen implements IInvalidatable, SearchableFragmentHelper.ISearchableFragment, View.OnClickListener {

    private SearchableFragmentHelper searchable_fragment_helper;

    /**
     * Keys into this fragment's own arguments bundle.
     */
    private static final class ArgsNames {
        private static final String STORE_ID = "a";
        private static final String SEARCH_TERM = "b";
    }

    public static VisitsFragment newInstance(int store_id) {
        VisitsFragment vf = new VisitsFragment();
        {
            Bundle args = new Bundle();
            args.putInt(ArgsNames.STORE_ID, store_id); // in case its MIN_VALUE load all visits else filter visits on that store
            vf.setArguments(args);
        }
        return vf;
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        // Restores the term saved by onDestroyView; on first creation the key is absent, so the
        // helper starts with null.
        searchable_fragment_helper = new SearchableFragmentHelper(getArguments().getString(ArgsNames.SEARCH_TERM, null), VisitHistory.class);
    }

    @Override
    public void onDestroyView() {
        // The term is saved before the helper is dropped, so a recreated view reopens with the
        // same search; getSearchItems and refreshActionBarIcons check for the null helper.
        getArguments().putString(ArgsNames.SEARCH_TERM, searchable_fragment_helper.search_term);
        searchable_fragment_helper = null;

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Click handler for the floating button wired in createLayoutWithFilteredData.
        this.controller.clearBackStack();
    }

    @Override
    protected void createLayout() {
        this.layout_wrapper.removeAllViews();
        // The loading view stays until CreateLayout's UI step replaces the wrapper's content.
        this.layout_wrapper.addView(SA.getLoadingView(controller));
        AsyncJob.executeAsyncJob(new CreateLayout());
    }

    private void createLayoutWithFilteredData() {
        FrameLayout frame_layout = (FrameLayout) this.controller.getInflater().inflate(R.layout.fragment_screen_visits, this.layout_wrapper, false);

        // The helper was built with VisitHistory.class, and its filtered result is cast back to
        // that array type.
        VisitHistory[] visit_history_structs = (VisitHistory[]) this.searchable_fragment_helper.filterData();

        frame_layout.findViewById(R.id.fab).setOnClickListener(this);
        if (visit_history_structs.length == 0) {
            AppCompatTextView no_entries = (AppCompatTextView) this.controller.getInflater().inflate(R.layout.utils_no_entries, this.layout_wrapper, false);
            // Inserting at index 0 puts the view first in the FrameLayout, so it is drawn beneath
            // the floating button.
            frame_layout.addView(no_entries, 0);
            no_entries.setText(R.string.history_visits_no_entries);
        } else {
            RecyclerView visits_recyclerview = new RecyclerView(this.controller);
            frame_layout.addView(visits_recyclerview, 0);

            visits_recyclerview.setAdapter(new VisitsAdapter(this.controller, visit_history_structs));
            visits_recyclerview.setLayoutManager(new LinearLayoutManager(this.controller));
            visits_recyclerview.addItemDecoration(new ItemDecoration(SC.Color.BLACK_20, SC.DP.DP_1));
            // Allowed because the list is rebuilt from scratch on every filter change rather than
            // updated in place.
            visits_recyclerview.setHasFixedSize(true);
        }

        this.layout_wrapper.removeAllViews();
        this.layout_wrapper.addView(frame_layout);
    }

    @Override
    public void refreshActionBarIcons() {
        // newInstance always stores this key, so the getInt default of 0 is never what is compared
        // here.
        if (this.getArguments().getInt(ArgsNames.STORE_ID) != Integer.MIN_VALUE) {
            this.controller.menu.none();
        } else {
            this.controller.menu.search();
            // The helper is null once the view has been destroyed.
            if (this.searchable_fragment_helper != null) {
                this.controller.menu.restoreSearchState(this.searchable_fragment_helper.search_term, false);
            }
        }
    }

    @Override
    public String getActionBarTitle() {
        return SC.res.getString(R.string.abt_history_visits);
    }

    @Override
    public String getActionBarSubtitle() {
        int store_id = this.getArguments().getInt(ArgsNames.STORE_ID);
        if (store_id == Integer.MIN_VALUE) {
            return super.getActionBarSubtitle();
        }
        return Store.instanceCreditById(controller, store_id).name;
    }

    @Override
    public int getActionBarType() {
        return MAIN;
    }

    @Override
    public void invalidate() {
        // Unlike setSearchTerm, this fetches the data again instead of only refiltering the cached
        // items.
        this.createLayout(); // reload data
    }

    @Override
    public Item[] getSearchItems() {
        // The existing comment marks that the helper is nulled by onDestroyView.
        if (this.searchable_fragment_helper != null) { // onDestroyView
            return this.searchable_fragment_helper.items;
        }
        return new Item[0];
    }

    @Override
    public void setSearchTerm(String search_term) {
        // Rebuilds only when the helper reports a changed term; the cached items are refiltered
        // without a new fetch.
        if (this.searchable_fragment_helper.setSearchTerm(search_term)) {
            this.createLayoutWithFilteredData();
        }
    }

    // region INNER CLASSES
    private final class CreateLayout extends AsyncJob<Object, Object, VisitHistory[]> {

        private CreateLayout() {
            super(controller);
        }

        @Override
        protected VisitHistory[] runOnBackground(Object... params) {
            // Runs off the UI thread and returns the history for the stored store id.
            return Visit.getHistoryVisitsFragment(VisitsFragment.this.controller, VisitsFragment.this.getArguments().getInt(ArgsNames.STORE_ID));
        }

        @Override
        protected void runOnUI(VisitHistory[] visit_structs) {
            // The view may have been destroyed while the fetch ran; the helper is then null and
            // the layout is gone, so the result is dropped.
            if (destroyed_view) {
                return;
            }

            VisitsFragment.this.searchable_fragment_helper.items = visit_structs;
            VisitsFragment.this.createLayoutWithFilteredData();
        }
    }
    // endregion
}
