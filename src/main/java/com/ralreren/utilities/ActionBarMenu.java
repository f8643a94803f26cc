/*
 * Builds a fixed set of action-bar items on the given menu once, then lets each screen pick which
 * of them show by calling one public state method. Each state method first hides every item,
 * including search, and then shows only its own. The class also owns a SearchView placed in the
 * search item. Typed text produces suggestions ranked against the names the current screen offers,
 * and a submitted or picked term, or a close, is handed to that screen. The current screen is read
 * from the controller on every call, and only screens implementing the searchable-fragment
 * interface supply suggestions or receive terms.
 */
package com.ralreren.utilities;

import android.app.SearchManager;
import android.content.Context;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.utilities.helpers.SearchableFragmentHelper;
import com.ralreren.utilities.persistent.AppState;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The instance is its own listener for query text, suggestion picks, close and the search-button
 * click, so it must stay attached to the SearchView it creates.
 */
public final class ActionBarMenu implements SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, View.OnClickListener {

    /**
     * Used as the Context the SearchView is built with, as the source of the current screen, and
     * for the add-task permission check.
     */
    private Controller controller;

    private SearchView sv;
    private View search_plate;
    private EditText search_src_text;
    /**
     * Kept so the state methods can toggle visibility; the constructor assigns all of them, so
     * those methods assume construction has finished.
     */
    private MenuItem download, upload, location, done, add, search, product, camera, poll, edit, left, right, delete, backoffice;

    /**
     * Column layout of each suggestion cursor: the "_id" column a CursorAdapter requires, plus the
     * text column the adapter displays.
     */
    private static final String[] search_view_autocomplete = new String[]{"_id", SearchManager.SUGGEST_COLUMN_TEXT_1};

    public ActionBarMenu(final Menu menu, final Controller controller) {
        this.controller = controller;

        // Every item is added with order 2 except search, which uses order 1, so search is placed
        // ahead of the others.
        this.addDownload(menu);
        this.addUpload(menu);
        this.addLocation(menu);
        this.addLeft(menu);
        this.addRight(menu);
        this.addAdd(menu);
        this.addProduct(menu);
        this.addEdit(menu);
        this.addPoll(menu);
        this.addCamera(menu);
        this.addDelete(menu);
        this.addDone(menu);
        this.addSearch(menu, controller);
        this.addBackOffice(menu);
    }

    /**
     * Item ids given to Menu.add; all fourteen are distinct, so a selected item's getItemId()
     * identifies the button.
     */
    public static final class Id {
        public final static int DOWNLOAD = 1;
        public final static int UPLOAD = 2;
        public final static int DONE = 3;
        public final static int LOCATION = 4;
        public final static int ADD = 5;
        public final static int SEARCH = 6;
        public final static int PRODUCT = 7;
        public final static int CAMERA = 8;
        public final static int POLL = 9;
        public final static int EDIT = 10;

        public final static int LEFT = 11;
        public final static int RIGHT = 12;

        public final static int DELETE = 13;

        public final static int BACKOFFICE = 14;
    }

    private void addDownload(final Menu menu) {
        this.download = menu.add(Menu.NONE, ActionBarMenu.Id.DOWNLOAD, 2, R.string.ab_download);
        this.download.setIcon(ActionBarMenu.getDrawable(R.drawable.vector_download));
        this.download.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void addUpload(final Menu menu) {
        this.upload = menu.add(Menu.NONE, ActionBarMenu.Id.UPLOAD, 2, R.string.ab_upload);
        this.upload.setIcon(ActionBarMenu.getDrawable(R.drawable.vector_upload));
        this.upload.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void addLocation(final Menu menu) {
        this.location = menu.add(Menu.NONE, ActionBarMenu.Id.LOCATION, 2, R.string.ab_location);
        this.location.setIcon(ActionBarMenu.getDrawable(R.drawable.vector_location));
        this.location.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void addDone(final Menu menu) {
        this.done = menu.add(Menu.NONE, ActionBarMenu.Id.DONE, 2, R.string.ab_done);
        this.done.setIcon(ActionBarMenu.getDrawable(R.drawable.vector_done));
        this.done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void addAdd(final Menu menu) {
        this.add = menu.add(Menu.NONE, ActionBarMenu.Id.ADD, 2, R.string.ab_add);
        this.add.setIcon(ActionBarMenu.getDrawable(R.drawable.vector_add));
        this.add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void addSearch(final Menu menu, final Context context) {

        // Reaches into the SearchView's own layout by its library ids to restyle the field: a
        // custom background on the text, a blank hint, and no background on the surrounding plate.
        this.sv = new SearchView(context);
        this.search_plate = this.sv.findViewById(R.id.search_plate);
        this.search_src_text = this.search_plate.findViewById(R.id.search_src_text);
        this.search_src_text.setBackgroundResource(R.drawable.search_view_background);
        this.search_src_text.setHint(" ");
        this.search_plate.setBackground(null);

        this.sv.setOnQueryTextListener(this);
        this.sv.setOnSuggestionListener(this);
        this.sv.setOnCloseListener(this);
        this.sv.setOnSearchClickListener(this);
        // Starts with a null cursor, which onQueryTextChange replaces on every edit; the text
        // column is mapped onto the single text view of the stock one-line list item.
        this.sv.setSuggestionsAdapter(new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, null, new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER));

        this.search = menu.add(Menu.NONE, ActionBarMenu.Id.SEARCH, 1, R.string.ab_search);
        this.search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // As the item's action view, the SearchView shows as an icon while collapsed and expands
        // into the text field.
        this.search.setActionView(this.sv);
    }

    private void addProduct(final Menu menu) {
        this.product = menu.add(Menu.NONE, ActionBarMenu.Id.PRODUCT, 2, R.string.ab_product);
        this.product.setIcon(ActionBarMenu.getDrawable(R.drawable.vector_product));
        this.product.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void addCamera(final Menu menu) {
        this.camera = menu.add(Menu.NONE, ActionBarMenu.Id.CAMERA, 2, R.string.ab_camera);
        this.camera.setIcon(ActionBarMenu.getDrawable(R.drawable.vector_camera));
        this.camera.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void addPoll(final Menu menu) {
        this.poll = menu.add(Menu.NONE, ActionBarMenu.Id.POLL, 2, R.string.ab_poll);
        this.poll.setIcon(ActionBarMenu.getDrawable(R.drawable.vector_poll));
        this.poll.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void addEdit(final Menu menu) {
        this.edit = menu.add(Menu.NONE, ActionBarMenu.Id.EDIT, 2, R.string.ab_edit);
        this.edit.setIcon(ActionBarMenu.getDrawable(R.drawable.vector_edit));
        this.edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void addLeft(final Menu menu) {
        this.left = menu.add(Menu.NONE, ActionBarMenu.Id.LEFT, 2, R.string.ab_left);
        this.left.setIcon(ActionBarMenu.getDrawable(R.drawable.vector_left));
        this.left.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void addRight(final Menu menu) {
        this.right = menu.add(Menu.NONE, ActionBarMenu.Id.RIGHT, 2, R.string.ab_right);
        this.right.setIcon(ActionBarMenu.getDrawable(R.drawable.vector_right));
        this.right.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void addDelete(final Menu menu) {
        this.delete = menu.add(Menu.NONE, ActionBarMenu.Id.DELETE, 2, R.string.ab_delete);
        this.delete.setIcon(ActionBarMenu.getDrawable(R.drawable.vector_delete));
        this.delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void addBackOffice(final Menu menu) {
        this.backoffice = menu.add(Menu.NONE, ActionBarMenu.Id.BACKOFFICE, 2, R.string.ab_back_office);
        this.backoffice.setIcon(ActionBarMenu.getDrawable(R.drawable.vector_backoffice));
        this.backoffice.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private static Drawable getDrawable(final int res_id) {
        // Copies and mutates the drawable before tinting, so the white tint does not reach other
        // users of the same resource.
        final Drawable icon = SC.res.getDrawable(res_id).getConstantState().newDrawable().mutate();
        icon.setTint(Color.WHITE);
        return icon;
    }

    @Override
    public final boolean onQueryTextSubmit(final String query) {
        // Passes the query to the current screen and drops focus from the field; returning true
        // tells the SearchView the submit was handled.
        this.search(query);
        this.sv.clearFocus();
        return true;
    }

    @Override
    public final boolean onQueryTextChange(final String new_text) {
        // Builds a fresh suggestion cursor on every edit. Each lowercased item name scores one
        // point per prepared term it contains, and only items reaching the best score are listed.
        // Example: terms {"ab","cd"} against "Abcd", "ab x" and "zz" give scores 2, 1 and 0, so
        // only "Abcd" is suggested. If no name matches any term, the threshold stays 0 and every
        // item is listed. If the screen is not searchable, the cursor stays empty.
        final MatrixCursor mc = new MatrixCursor(search_view_autocomplete);
        final HashSet<String> added_items = new HashSet<>();
        final SearchableFragmentHelper.ISearchableFragment.Item[] items = this.getItems();
        if (items != null) {
            final int[] scores = new int[items.length];
            {
                int score_threshold = 0;
                final String[] terms = SearchableFragmentHelper.prepareSearchTerms(new_text);
                Arrays.fill(scores, 0);
                for (int i = 0; i < items.length; ++i) {
                    final String name = items[i].getName().toLowerCase();
                    // Walks the terms from last to first; the order does not change the score.
                    for (int j = terms.length; j > 0; ) {
                        if (name.indexOf(terms[--j]) != -1) {
                            // The threshold tracks the highest score seen, so after this loop it
                            // equals the maximum over all items.
                            if (++scores[i] > score_threshold) {
                                score_threshold = scores[i];
                            }
                        }
                    }
                }
                // id counts only added rows, giving the _id column consecutive values from 0.
                for (int i = 0, id = 0; i < items.length; ++i) {
                    if (scores[i] == score_threshold) {
                        final String name = items[i].getName().toLowerCase();
                        if (!added_items.contains(name)) {
                            // The row shows the name in its original case, while the set compares
                            // lowercased names, so "Milk" and "milk" yield one row and the first
                            // one wins.
                            mc.addRow(new Object[]{id++, items[i].getName()});
                            added_items.add(name);
                        }
                    }
                }
            }
        }
        // Installs the new cursor even when it is empty, so stale suggestions disappear.
        this.sv.getSuggestionsAdapter().changeCursor(mc);
        return true;
    }

    @Override
    public final boolean onSuggestionSelect(final int position) {
        // getItem yields the adapter's cursor positioned at the picked row, so the text column
        // holds that row's name.
        final MatrixCursor mc = (MatrixCursor) this.sv.getSuggestionsAdapter().getItem(position);
        // The cursor is the adapter's own; changeCursor closes it once the next one replaces it.
        final String selection = mc.getString(mc.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
        // Puts the picked name into the field before searching, so the visible text matches the
        // term the screen receives.
        this.search_src_text.setText(selection);
        this.search(selection);
        this.sv.clearFocus();
        return true;
    }

    @Override
    public final boolean onSuggestionClick(final int position) {
        // Clicking a suggestion and selecting it with the keyboard take the same path.
        return this.onSuggestionSelect(position);
    }

    @Override
    public final boolean onClose() {
        // A null term tells the screen the search has ended, and the screen then restores its own
        // icons; returning false lets the SearchView go on to collapse itself.
        this.search(null);
        this.refreshActionBarIcons();

        return false;
    }

    @Override
    public final void onClick(final View view) {
        // Runs when the search icon expands the field; while it is open, only the search item
        // stays visible.
        if (this.sv.isIconified()) {
            return;
        }
        this.noneButSearch();
    }

    /**
     * Returns null for a screen that is not searchable, which leaves the suggestion cursor empty.
     */
    private SearchableFragmentHelper.ISearchableFragment.Item[] getItems() {
        final FragmentScreen fs = this.controller.getFragmentScreen();
        return fs instanceof SearchableFragmentHelper.ISearchableFragment ? ((SearchableFragmentHelper.ISearchableFragment) fs).getSearchItems() : null;
    }

    /**
     * A null name is passed through unchanged; onClose relies on this to end the search.
     */
    private void search(final String name) {
        final FragmentScreen fs = this.controller.getFragmentScreen();
        if (fs instanceof SearchableFragmentHelper.ISearchableFragment) {
            ((SearchableFragmentHelper.ISearchableFragment) fs).setSearchTerm(name);
        }
    }

    /**
     * Returns whether the search was open. The text is emptied first because the SearchView's
     * close step only clears non-empty text. With empty text, setIconified(true) collapses the
     * view and runs onClose, which also clears the screen's term.
     */
    public final boolean hideSearch(final boolean refresh_actionbar_icons) {
        if (this.sv.isIconified()) {
            return false;
        } else {
            this.search_src_text.setText("");
            if (refresh_actionbar_icons) {
                this.refreshActionBarIcons();
            }
            this.sv.setIconified(true);
            return true;
        }
    }

    public final boolean hideSearchNoTrigger(final boolean refresh_actionbar_icons) {
        // Detaches the close listener around the collapse so onClose does not run: the screen's
        // term is left untouched, and icons refresh only if asked. The listener is reattached
        // afterwards.
        this.sv.setOnCloseListener(null);
        final boolean ret_val = this.hideSearch(refresh_actionbar_icons);
        this.sv.setOnCloseListener(this);
        return ret_val;
    }

    /**
     * A null term means no search was active, so the view collapses without notifying the screen.
     * Otherwise the text is set before expanding, so the field opens showing the saved term.
     */
    public final void restoreSearchState(final String search_term, final boolean refresh_actionbar_icons) {
        if (search_term == null) {
            this.hideSearchNoTrigger(refresh_actionbar_icons);
        } else {
            this.search_src_text.setText(search_term);
            this.sv.setIconified(false);
        }
    }

    private void refreshActionBarIcons() {
        final FragmentScreen fs = this.controller.getFragmentScreen();
        if (fs != null) {
            fs.refreshActionBarIcons();
        }
    }

    /**
     * Base step of every state method: hides all items including search, and each caller then
     * shows only its own.
     */
    public final void none() {
        this.noneButSearch();
        this.search.setVisible(false);    // visible only in specific fragments
    }

    private void noneButSearch() {
        this.download.setVisible(false);
        this.upload.setVisible(false);
        this.done.setVisible(false);
        this.location.setVisible(false);
        this.add.setVisible(false);
        this.product.setVisible(false);
        this.camera.setVisible(false);
        this.poll.setVisible(false);
        this.edit.setVisible(false);
        this.left.setVisible(false);
        this.right.setVisible(false);
        this.delete.setVisible(false);
        this.backoffice.setVisible(false);
    }

    public final void download() {
        this.none();
        this.download.setVisible(true);
    }

    public final void upload() {
        this.none();
        this.upload.setVisible(true);
    }

    /**
     * Example: not editable, own, active store and edit permission shows edit only (plus poll if
     * poll and poll_in_db). Once editable, edit hides, done shows, poll shows whenever poll_in_db,
     * and camera additionally needs permission_camera and camera.
     */
    public final void visit(final boolean editable, final boolean own, final boolean camera, final boolean poll, final boolean poll_in_db, final boolean active_store, final boolean permission_edit, final boolean permission_camera) {
        this.none();
        this.edit.setVisible(!editable && own && active_store && permission_edit);
        this.done.setVisible(editable);
        this.poll.setVisible((editable || poll) && poll_in_db);
        this.camera.setVisible(permission_camera && editable && camera);
    }

    public final void visitPoll(final boolean editable) {
        this.none();
        this.done.setVisible(editable);
    }

    public final void visitProducts(final boolean editable) {
        this.none();
        this.done.setVisible(editable);
        // Product follows editable, but search shows in both cases.
        this.product.setVisible(editable);
        this.search.setVisible(true);
    }

    public final void storeCredit() {
        this.none();
        this.done.setVisible(true);
        this.location.setVisible(true);
    }

    public final void stores(final boolean add) {
        this.none();
        this.add.setVisible(add);
        this.search.setVisible(true);
    }

    public final void search() {
        this.none();
        this.search.setVisible(true);
    }

    public final void done() {
        this.none();
        this.done.setVisible(true);
    }

    public final void scheduleCalendar() {
        this.none();
        // Add depends on the task permission, while left and right always show here.
        if (AppState.hasPermissionToAddTask(this.controller)) {
            this.add.setVisible(true);
        }
        this.left.setVisible(true);
        this.right.setVisible(true);
    }

    public final void jobTemplateCredit(final boolean active, final boolean delete) {
        this.none();
        // Delete needs both flags; done follows active alone.
        this.delete.setVisible(active && delete);
        this.done.setVisible(active);
    }

    public final void backoffice() {
        this.none();
        this.backoffice.setVisible(true);
    }
}
