/*
 * Shows product categories as headers, each followed by all of its products, so the user can
 * switch each product's active flag, which the products list uses to choose the rows it shows.
 * getItemCount rebuilds a map from adapter position to category and product index, with
 * Integer.MIN_VALUE as the product index of a header. Tapping a row flips the flag in the given
 * data array and updates the row's look at once.
 */
package com.ralreren.adapters;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.models.VisitProductCategoryData;
import com.ralreren.models.VisitProductData;
import com.ralreren.utilities.SC;

@SuppressWarnings("unused")
public final class ProductsPickAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Category and product index for one position; product_index Integer.MIN_VALUE marks a header.
     */
    private static final class PairInt {
        public int category_index, product_index;

        private PairInt(int category_index, int product_index) {
            this.category_index = category_index;
            this.product_index  = product_index;
        }
    }

    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_ROW    = 2;

    private final Controller             controller;
    /**
     * Active flags are changed in place on these objects.
     */
    public  VisitProductCategoryData[] data;

    private SparseArray<PairInt> position_map;
    private int total_size;

    public ProductsPickAdapter(Controller controller, VisitProductCategoryData[] data) {
        this.controller   = controller;
        this.data         = data;
        this.position_map = new SparseArray<>();
    }

    @Override
    public int getItemCount() {
        // Only empty categories are skipped, and every product is listed whatever its flag, so
        // toggling never changes the count. Categories with 2, 0 and 1 products give header, row,
        // row, header, row: 5 items.
        int position = 0;

        for (int i = 0; i < data.length; i++) {
            VisitProductData[] products = data[i].products;

            if (products.length != 0) {
                position_map.put(position++, new PairInt(i, Integer.MIN_VALUE));

                for (int j = 0; j < products.length; j++)
                    position_map.put(position++, new PairInt(i, j));
            }
        }

        total_size = position;
        return total_size;
    }

    @Override
    public int getItemViewType(int position) {
        PairInt pos = position_map.get(position);

        return pos.product_index == Integer.MIN_VALUE
                ? VIEW_TYPE_HEADER
                : VIEW_TYPE_ROW;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int view_type) {
        return view_type == VIEW_TYPE_HEADER
                ? new ViewHolderHeader(parent)
                : new ViewHolderRow(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PairInt pos = position_map.get(position);

        if (pos.product_index == Integer.MIN_VALUE) {
            ((ViewHolderHeader) holder).category_name.setText(data[pos.category_index].category_name);
        } else {
            ViewHolderRow    vh           = (ViewHolderRow) holder;
            VisitProductData product_data = data[pos.category_index].products[pos.product_index];

            // The click handler reads this pair back to know which product to toggle.
            vh.itemView.setTag(pos);

            vh.product_name.setText(product_data.name);
            vh.invalidateActive(product_data.active);

            // Only the final item gets the bottom margin; other rows have it reset because holders
            // are reused.
            vh.setLast(position + 1 == total_size);
        }
    }

    protected final class ViewHolderHeader extends RecyclerView.ViewHolder {
        private AppCompatTextView category_name;

        private ViewHolderHeader(@NonNull ViewGroup parent) {
            super(controller.getInflater().inflate(R.layout.adapter_products_header, parent, false));
            category_name = itemView.findViewById(R.id.name);
        }
    }

    protected final class ViewHolderRow extends RecyclerView.ViewHolder implements View.OnClickListener {

        private AppCompatTextView product_name;
        private AppCompatTextView status;

        private ViewHolderRow(@NonNull ViewGroup parent) {
            super(controller.getInflater().inflate(R.layout.adapter_products_pick_row, parent, false));

            product_name = itemView.findViewById(R.id.product_name);
            status       = itemView.findViewById(R.id.status);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            PairInt pos = (PairInt) v.getTag();
            // Flips the flag on the data object, then repaints this row without a rebind.
            data[pos.category_index].products[pos.product_index].active = !data[pos.category_index].products[pos.product_index].active;
            invalidateActive(data[pos.category_index].products[pos.product_index].active);
        }

        private void setLast(boolean last) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // Keeps the other margins as they are.
            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, last ? SC.DP.DP_24 : 0);
        }

        private void invalidateActive(boolean active) {
            // Active rows are opaque with the active label in the primary colour; inactive rows
            // are half transparent with the inactive label in gray.
            if (active) {
                itemView.setAlpha(1f);
                status.setText(R.string.products_pick_active);
                status.setTextColor(SC.Color.PRIMARY);
            } else {
                itemView.setAlpha(.5f);
                status.setText(R.string.products_pick_inactive);
                status.setTextColor(SC.Color.GRAY_112);
            }
        }
    }
}
