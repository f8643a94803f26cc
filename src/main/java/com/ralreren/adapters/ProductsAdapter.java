/*
 * Lists one manufacturer's product categories from a visit as category headers, each followed by
 * its active products, and drops categories with no active product. A position map, rebuilt
 * whenever the item count is read, turns each adapter position into a category index and a product
 * index, with Integer.MIN_VALUE marking a header. Binding, the click handlers, validation, the
 * divider positions and the search items all read through this map. Each row sets a product's
 * stock status, adds photos through the shared images helper and opens the product poll, and can
 * edit light poll fields inline.
 */
package com.ralreren.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.adapters.helpers.SpinnerArrayAdapter;
import com.ralreren.fragments.FragmentScreen;
import com.ralreren.fragments.screen.VisitPollFragment;
import com.ralreren.fragments.screen.abstracts.AbsImagesFragment;
import com.ralreren.models.Poll;
import com.ralreren.models.Visit;
import com.ralreren.models.VisitImage;
import com.ralreren.models.VisitProductCategoryData;
import com.ralreren.models.VisitProductData;
import com.ralreren.utilities.PairInt;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.helpers.SearchableFragmentHelper;
import com.ralreren.utilities.helpers.VisitImagesHelper;
import com.ralreren.utilities.helpers.abstracts.PollHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

@SuppressWarnings("unused")
public final class ProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType; a position is a header when its map entry has
     * Integer.MIN_VALUE as product index.
     */
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_ROW    = 2;

    private final Controller             controller;
    private final VisitImagesHelper      visit_images_helper;
    private final Visit                  visit;
    /**
     * The same category array the visit holds, so status changes made by the rows land directly in
     * the visit's product data.
     */
    public         VisitProductCategoryData[] data;

    /**
     * Adapter position to (category index, product index); product index Integer.MIN_VALUE means a
     * category header. computePositionMap fills keys one after another from 0.
     */
    private SparseArray<PairInt>             position_map;
    /**
     * Row holders created so far, kept so validate(int) can find the one bound to a given
     * position.
     */
    private LinkedList<ViewHolderRow>        row_view_holders;
    /**
     * Product poll for this manufacturer, or null when there is none, when it lacks the product
     * type bit, or when it is inactive and the list is editable.
     */
    private Poll                             poll;
    private boolean                          has_light_layout_fields;
    /**
     * Cached light-field validity per adapter position: Integer.MIN_VALUE means not yet checked, 1
     * valid, 0 invalid; null unless the poll has light layout fields.
     */
    private int[]                            light_poll_valid;
    private boolean                          has_camera;
    private boolean                          editable;
    /**
     * Item count from the last map rebuild, used while binding to spot the last row.
     */
    private int                              total_size;
    private Handler                          handler;

    /**
     * Position to flash once on its next bind, or Integer.MIN_VALUE for none.
     */
    public int animate_search_position;
    private int manufacturer_index;
    private static final int SEARCH_HIGHLIGHT_DURATION = 1000;

    public ProductsAdapter(Controller controller, Visit visit, int manufacturer_index, VisitImagesHelper visit_images_helper, boolean editable) {
        this.controller          = controller;
        this.visit               = visit;
        this.manufacturer_index  = manufacturer_index;
        this.visit_images_helper = visit_images_helper;
        this.editable            = editable;

        this.animate_search_position = Integer.MIN_VALUE;
        this.position_map            = new SparseArray<>();
        this.row_view_holders        = new LinkedList<>();
        this.has_camera              = VisitImagesHelper.hasCamera(controller);
        this.handler                 = new Handler();
        this.data                    = visit.manufacturers_data[manufacturer_index].product_categories;

        // Must run after editable is assigned, because an inactive poll is dropped only for
        // editable lists.
        initPollsData(controller, visit.getProductsServerPollIdByManufacturerIndex(manufacturer_index));
    }

    private void initPollsData(Context context, int server_poll_id) {
        if (server_poll_id != Integer.MIN_VALUE) {
            poll = Poll.instanceById(context, server_poll_id);

            // A poll without the product type bit is ignored, and an inactive one is kept only
            // when the list is read-only: active 0 with editable false keeps it, with editable
            // true drops it.
            if ((poll.type & Poll.TYPE_PRODUCT) == 0)
                poll = null;
            else if (poll.active == 0 && editable)
                poll = null;
        } else
            poll = null;

        has_light_layout_fields                                      = poll != null && poll.hasLightLayoutFields();
    }

    @Override
    public int getItemCount() {
        // Rebuilding on every count query means a change to any product's active flag is picked up
        // the next time RecyclerView asks for the count.
        return total_size = computePositionMap();
    }

    @Override
    public int getItemViewType(int position) {
        PairInt pos = position_map.get(position);

        return pos.second == Integer.MIN_VALUE
                ? VIEW_TYPE_HEADER
                : VIEW_TYPE_ROW;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int view_type) {
        if (view_type == VIEW_TYPE_HEADER)
            return new ViewHolderHeader(parent);
        else {
            ViewHolderRow view_holder = new ViewHolderRow(parent);
            row_view_holders.add(view_holder);

            return view_holder;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder view_holder, int position) {
        PairInt pos = position_map.get(position);

        if (pos.second == Integer.MIN_VALUE) {
            ((ViewHolderHeader) view_holder).category_name.setText(data[pos.first].category_name);
        } else {
            ViewHolderRow            row          = (ViewHolderRow) view_holder;
            VisitProductData         product_data = data[pos.first].products[pos.second];
            ArrayList<VisitImage>    images       = visit.images;

            // A recycled holder still has the image layout of its previous product registered, so
            // that layout is removed before the holder takes the new product id.
            if (row.product_bind_id != Integer.MIN_VALUE)
                visit_images_helper.removeLayout(VisitImage.TYPE_PRODUCT, row.product_bind_id);

            row.product_bind_id = product_data.product_id;

            row.product_name.setText(product_data.name);

            // The camera tag carries the product id for the images screen, while the poll and
            // spinner tags carry the adapter position, which the click and selection handlers map
            // back through position_map.
            row.camera.setTag(product_data.product_id);
            row.poll.setTag(position);
            row.spinner.setTag(position);
            // Read-only lists keep the spinner visible but disabled.
            row.spinner.setEnabled(editable);

            row.setStatus(product_data.status);
            // Only the final item gets the bottom margin; every other row has it reset because
            // holders are reused.
            row.setLast(position + 1 == total_size);

            // Registers this row's image strip under the product id, then fills it from the
            // visit's images.
            visit_images_helper.addLayout(VisitImage.TYPE_PRODUCT, row.product_bind_id, row.images_scroll_v, null);
            visit_images_helper.createLayout(VisitImage.TYPE_PRODUCT, row.product_bind_id, images);

            // The helper exists only when the poll has light layout fields, and that is also the
            // only case in which light_poll_valid is allocated.
            if (row.products_fields_helper != null) {
                row.products_fields_helper.changePollData(product_data.poll_data);

                // Validity is computed once per position after each map rebuild; later binds reuse
                // the cached value, which onChange keeps current as the user edits.
                if (light_poll_valid[position] == Integer.MIN_VALUE)
                    light_poll_valid[position] = (row.products_fields_helper.areAllFieldsValid() ? 1 : 0);

                // Green only when the fields are valid and some poll data has been entered.
                row.invalidatePollButtonColor(light_poll_valid[position] == 1 && !row.products_fields_helper.isEmptyPollData());
            } else
                row.invalidatePollButtonColor(product_data.poll_data.size() != 0);
        }

        // The highlight runs once: the marker is cleared at once, so a later rebind of the same
        // position stays plain, and every other bind clears a background a recycled view may still
        // carry.
        if (animate_search_position == position) {
            view_holder.itemView.setBackgroundResource(R.drawable.search_highlight);
            // The cast needs search_highlight to be a transition drawable; the posted runnable
            // reverses it after one second and resets it one second after that.
            TransitionDrawable transition = ((TransitionDrawable) view_holder.itemView.getBackground());
            transition.startTransition(SEARCH_HIGHLIGHT_DURATION);
            animate_search_position = Integer.MIN_VALUE;
            handler.postDelayed(new SearchHighlightRunnable(transition), SEARCH_HIGHLIGHT_DURATION);
        } else
            view_holder.itemView.setBackground(null);
    }

    //  Returns position of the first invalid product, or Integer.MIN_VALUE when all are valid
    public int validate() {
        // Checks the stored poll data rather than the views, so rows that are off screen are
        // validated too. Because map keys run one after another from 0, the index i returned is
        // also the adapter position.
        if (this.poll != null) {
            for (int i = 0; i < position_map.size(); i++) {
                PairInt pos = position_map.valueAt(i);

                if (pos.second != Integer.MIN_VALUE) {
                    VisitProductData product_data = data[pos.first].products[pos.second];

                    if (!PollHelper.areAllFieldsValid(PollHelper.LAYOUT_TYPE_LIGHT, poll, product_data.poll_data)) {
                        return i;
                    }
                }
            }
        }

        return Integer.MIN_VALUE;
    }

    //  Showing errors for particular product
    public void validate(int position) {
        // Only a holder currently bound to the position is found; if no holder is bound to it,
        // nothing is shown.
        for (ViewHolderRow vh : row_view_holders) {
            if (vh.getAdapterPosition() == position) {
                vh.products_fields_helper.validateFields();
                break;
            }
        }
    }

    /**
     * Collects product rows whose next item is another product row, meaning rows that are neither
     * last nor followed by a header. The walk starts from the end, so the array comes out in
     * descending order: header, row, row, header, row gives [1].
     */
    public int[] computePositionsToDecorate() {
        LinkedList<Integer> positions = new LinkedList<>();
        // Refreshes position_map and total_size before they are read.
        computePositionMap();
        int position = this.total_size;

        while (position-- > 0) {
            PairInt pi = position_map.get(position);

            if (pi.second != Integer.MIN_VALUE &&
                    position != this.total_size - 1 && /* Is not last */
                    position_map.get(position + 1).second != Integer.MIN_VALUE
            )
                positions.add(position);
        }

        int[] p = new int[positions.size()];
        int   j = 0;

        for (Integer i : positions)
            p[j++] = i;

        return p;
    }

    public ProductSearch[] computeSearchArray() {
        computePositionMap();
        // One entry per map index, holding the category name for a header and the product name for
        // a row; the index also serves as the adapter position.
        ProductSearch[] searches = new ProductSearch[position_map.size()];

        for (int i = 0; i < position_map.size(); i++) {
            PairInt pair = position_map.valueAt(i);
            searches[i] = new ProductSearch(i, pair.second == Integer.MIN_VALUE
                    ? data[pair.first].category_name
                    : data[pair.first].products[pair.second].name);
        }

        return searches;
    }

    /**
     * Gives each category a header position and then one position per active product; if no
     * product was active, the header entry is removed and its position is reused. Category 0 with
     * products active, inactive, active and category 1 with only inactive products gives
     * 0→(0,MIN), 1→(0,0), 2→(0,2) and a count of 3.
     */
    private int computePositionMap() {
        int position = 0;

        for (int i = 0; i < data.length; i++) {
            VisitProductData[] products = data[i].products;

            position_map.put(position++, new PairInt(i, Integer.MIN_VALUE));

            boolean has_active = false;

            for (int j = 0; j < products.length; j++) {
                VisitProductData pd = products[j];

                if (pd.active) {
                    has_active = true;
                    position_map.put(position++, new PairInt(i, j));
                }
            }

            //  No active products in this category?
            if (!has_active) {
                position_map.remove(position - 1);
                position--;
            }
        }

        // Each rebuild also drops all cached validity and marks every position as unchecked.
        if (has_light_layout_fields)
            Arrays.fill(light_poll_valid = new int[position], Integer.MIN_VALUE);
        else
            light_poll_valid = null;

        return position;
    }

    /**
     * Header row showing a category name.
     */
    private final class ViewHolderHeader extends RecyclerView.ViewHolder {
        private AppCompatTextView category_name;

        private ViewHolderHeader(@NonNull ViewGroup parent) {
            super(controller.getInflater().inflate(R.layout.adapter_products_header, parent, false));

            category_name = itemView.findViewById(R.id.name);
        }
    }

    /**
     * One product row with status spinner, camera and poll buttons, image strip and, when the poll
     * has light fields, the inline fields, whose changes it also listens to.
     */
    protected final class ViewHolderRow extends RecyclerView.ViewHolder implements View.OnClickListener, AdapterView.OnItemSelectedListener, PollHelper.OnChangeListener {

        /**
         * Product id whose image layout is registered for this holder, or Integer.MIN_VALUE before
         * the first bind.
         */
        private int                    product_bind_id;
        private AppCompatTextView      product_name;
        private AppCompatImageView     poll;
        private View                   camera;
        private AppCompatSpinner       spinner;
        private LinearLayout           images_scroll_v;
        private SpinnerArrayAdapter    adapter;
        private ProductsFieldsHelper   products_fields_helper;

        private ViewHolderRow(@NonNull ViewGroup parent) {
            super(controller.getInflater().inflate(R.layout.adapter_products_row, parent, false));

            product_bind_id = Integer.MIN_VALUE;
            product_name    = itemView.findViewById(R.id.product_name);
            poll            = itemView.findViewById(R.id.poll);
            camera          = itemView.findViewById(R.id.camera);
            images_scroll_v = itemView.findViewById(R.id.images_grid);
            spinner         = itemView.findViewById(R.id.spinner);
            adapter         = new SpinnerArrayAdapter(controller, SC.res.getStringArray(R.array.man_product_status));
            spinner.setAdapter(adapter);

            // The camera is removed from the layout when the device has none or the list is
            // read-only.
            if (!has_camera || !editable)
                camera.setVisibility(View.GONE);

            camera.setOnClickListener(this);
            poll.setOnClickListener(this);
            spinner.setOnItemSelectedListener(this);

            products_fields_helper = null;

            // Qualified because this holder's own poll field, the poll button, hides the adapter's
            // poll.
            if (ProductsAdapter.this.poll != null) {
                if (has_light_layout_fields) {
                    ConstraintLayout fields_cnt       = itemView.findViewById(R.id.fields_cnt);
                    fields_cnt.setVisibility(View.VISIBLE);
                    // Starts with an empty map; each bind swaps in that product's own poll data
                    // through changePollData.
                    products_fields_helper     = new ProductsFieldsHelper(controller, ProductsAdapter.this.poll, new HashMap<>(), editable);
                    products_fields_helper.setOnChangeStateListener(this);
                    products_fields_helper.createLayoutLight(fields_cnt);
                }
            } else
                poll.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.camera:
                    FragmentScreen fs = controller.getFragmentScreen();
                    // Photos are added only when the current screen is an images fragment; the tag
                    // holds the product id.
                    if (fs instanceof AbsImagesFragment)
                        ((AbsImagesFragment) fs).addImage(view, VisitImage.TYPE_PRODUCT, (Integer) view.getTag());

                    break;
                case R.id.poll:
                    // The tag is the adapter position, mapped back to the category and product
                    // indexes that the poll screen receives.
                    int  index = (Integer) view.getTag();
                    PairInt          pair = position_map.get(index);
                    VisitProductData data = ProductsAdapter.this.data[pair.first].products[pair.second];
                    controller.redirect(VisitPollFragment.newInstance(visit, Poll.TYPE_PRODUCT, manufacturer_index, pair.first, pair.second, data.server_poll_id, editable));
                    break;
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            int              pos          = (Integer) spinner.getTag();
            PairInt          pair         = position_map.get(pos);
            VisitProductData product_data = data[pair.first].products[pair.second];
            int              color;
            int              status;

            // Maps the spinner index to status and tint, the reverse of setStatus: 1 is out of
            // stock in red, 2 unavailable in gray, and any other index available.
            switch (position) {
                case 1:
                    color  = SC.Color.RED;
                    status = VisitProductData.STATUS_OUT_OF_STOCK;
                    break;
                case 2:
                    color = SC.Color.GRAY_112;
                    status = VisitProductData.STATUS_UNAVAILABLE;
                    break;
                default:
                    color = SC.Color.PRIMARY;
                    status = VisitProductData.STATUS_AVAILABLE;
                    break;
            }

            // Written straight into the visit's product data.
            product_data.status = status;

            invalidateStatusColor(color);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }

        //  PollHelper.OnChangeListener
        @Override
        public void onChange(boolean success, boolean poll_data_empty) {
            // Keeps the cache in step with edits, so a rebind of this position shows the same
            // button colour.
            light_poll_valid[getAdapterPosition()] = success ? 1 : 0;

            invalidatePollButtonColor(success && !poll_data_empty);
        }

        private void setLast(boolean last) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Also sets the left, top and right margins to zero.
            params.setMargins(0, 0, 0, last ? SC.DP.DP_24 : 0);
        }

        private void setStatus(int status) {
            int color;

            switch (status) {
                case VisitProductData.STATUS_AVAILABLE:
                    color = SC.Color.PRIMARY;
                    spinner.setSelection(0);
                    break;
                case VisitProductData.STATUS_OUT_OF_STOCK:
                    color = SC.Color.RED;
                    spinner.setSelection(1);
                    break;
                case VisitProductData.STATUS_UNAVAILABLE:
                    color = SC.Color.GRAY_112;
                    spinner.setSelection(2);
                    break;
                default:
                    // An unknown status leaves the spinner selection and the colours as they were.
                    return;
            }

            invalidateStatusColor(color);
        }

        private void invalidateStatusColor(@ColorInt int color) {
            adapter.setTextColor(color);
            spinner.setBackgroundTintList(ColorStateList.valueOf(color));
        }

        private void invalidatePollButtonColor(boolean charged) {
            poll.setColorFilter(charged ? SC.Color.GREEN : SC.Color.PRIMARY);
        }
    }

    /**
     * Passes its arguments to PollHelper unchanged; the rows use it for their inline light fields.
     */
    private static final class ProductsFieldsHelper extends PollHelper {

        private ProductsFieldsHelper(Controller context, Poll poll, HashMap<Integer, Object> poll_data, boolean editable) {
            super(context, poll, poll_data, editable);
        }
    }

    /**
     * Runs in two steps: the first run reverses the highlight and reposts itself one second later,
     * and the second returns the drawable to its starting state.
     */
    private final class SearchHighlightRunnable implements Runnable {
        final TransitionDrawable td;
        boolean reset = false;
        private SearchHighlightRunnable(TransitionDrawable td) { this.td = td; }
        @Override
        public void run() {
            if (!reset) {
                td.reverseTransition(SEARCH_HIGHLIGHT_DURATION);
                handler.postDelayed(this, SEARCH_HIGHLIGHT_DURATION);
                reset = true;
            } else
                td.resetTransition();
        }
    }

    /**
     * Search item whose position is the map index, which equals the adapter position of the header
     * or row.
     */
    public static final class ProductSearch implements SearchableFragmentHelper.ISearchableFragment.Item {
        public int    position;
        public String name;

        private ProductSearch(int position, String name) {
            this.position = position;
            this.name     = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
