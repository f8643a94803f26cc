/*
 * Converts a visit between the local Visit model and a nested transfer structure of manufacturers,
 * product groups and products. toVisit builds a Visit from received data, copying ids, poll data
 * and statuses level by level and gathering images from every level into one list. fromVisit
 * builds the outgoing structure from a Visit and a server store id. Times are seconds in the
 * transfer and milliseconds in Visit. Transient fields such as names, images and user_id are
 * filled only on the received side, and serializers that honor that modifier leave them out.
 */
package com.ralreren.models.transfer;

import android.content.Context;

import com.ralreren.models.Visit;
import com.ralreren.models.VisitManufacturerData;
import com.ralreren.models.VisitProductCategoryData;
import com.ralreren.models.VisitProductData;
import com.ralreren.models.abstracts.FieldsTemplateData;
import com.ralreren.models.struct.Location;
import com.ralreren.utilities.persistent.AppState;

import java.util.ArrayList;
import java.util.LinkedList;

public final class VisitTransfer extends FieldsTemplateData {

    /**
     * Local visit id, copied from Visit.visit_id in fromVisit; toVisit never reads it.
     */
    public int client_id;
    public int id;
    public int store_id;
    public int poll_id;
    /**
     * Seconds, as is end_time: toVisit multiplies by 1000 and fromVisit divides by 1000, so 1500 s
     * becomes 1500000 ms, and 1500999 ms becomes 1500 s because integer division truncates.
     */
    public long start_time;
    public long end_time;
    /**
     * Must be non-null before toVisit, which reads lat and lng from it.
     */
    public Location location;
    public String comment;

    public ManufacturerData[] manufacturers;
    /**
     * toVisit loops over this without a null check, so it must hold at least an empty array, as
     * must the images, groups and products arrays of the nested classes; fromVisit never sets it.
     */
    public transient VisitImageTransfer[] images;
    /**
     * Copied into Visit.sales_rep_id by toVisit; fromVisit leaves it at 0.
     */
    public transient int user_id;

    public Visit toVisit(Context context) {

        // Status given to each product constructor, taken from the app preference: out of stock
        // when that default is enabled, otherwise available; the status mapped from the transfer
        // product then replaces it below.
        int product_status = AppState.isDefaultProductStatusOutOfStock(context) ? VisitProductData.STATUS_OUT_OF_STOCK : VisitProductData.STATUS_AVAILABLE;
        Visit visit = Visit.newInstanceForTransfer();

        // Collects images from every level. The loops count down, so visit images come first in
        // reverse order, then each manufacturer from last to first, with its own images before
        // those of its groups' products, which are also walked from last to first.
        LinkedList images = new LinkedList<>();
        visit.sales_rep_id = user_id;
        visit.server_visit_id = id;
        visit.server_poll_id = poll_id;
        visit.start_timestamp = start_time * 1000;
        visit.end_timestamp = end_time * 1000;
        visit.lat = location.getLat();
        visit.lng = location.getLng();
        visit.comment = comment;
        visit.poll_data = poll_data;

        for (int i = this.images.length; i-- > 0; ) {
            images.add(this.images[i].toImage());
        }

        // Arrays are sized to the transfer arrays and filled index for index, so position i in the
        // Visit matches position i in the transfer data.
        visit.manufacturers_data = new VisitManufacturerData[manufacturers.length];
        for (int i = visit.manufacturers_data.length; i-- > 0; ) {
            visit.manufacturers_data[i] = new VisitManufacturerData();
            ManufacturerData transfer_manufacturer = manufacturers[i];
            VisitManufacturerData visit_manufacturer = visit.manufacturers_data[i];

            // Every manufacturer built from received data is marked complete.
            visit_manufacturer.complete = true;
            for (int f = transfer_manufacturer.images.length; f-- > 0; ) {
                images.add(transfer_manufacturer.images[f].toImage());
            }

            visit_manufacturer.manufacturer_name = transfer_manufacturer.name;
            visit_manufacturer.manufacturer_server_id = transfer_manufacturer.manuf_id;
            visit_manufacturer.server_poll_id = transfer_manufacturer.poll_id;
            visit_manufacturer.poll_data = transfer_manufacturer.poll_data;

            visit_manufacturer.product_categories = new VisitProductCategoryData[transfer_manufacturer.groups.length];
            for (int g = visit_manufacturer.product_categories.length; g-- > 0; ) {
                GroupData transfer_group = transfer_manufacturer.groups[g];
                VisitProductCategoryData visit_category = visit_manufacturer.product_categories[g] = new VisitProductCategoryData(transfer_group.group_name, new VisitProductData[transfer_group.products.length]);

                for (int p = visit_category.products.length; p-- > 0; ) {
                    ProductData transfer_product = transfer_group.products[p];
                    VisitProductData visit_product = visit_category.products[p] = new VisitProductData(transfer_product.product_id, transfer_product.name, product_status);
                    for (int j = transfer_product.images.length; j-- > 0; ) {
                        images.add(transfer_product.images[j].toImage());
                    }
                    visit_product.server_poll_id = transfer_product.poll_id;
                    // Server status 1 and 2 keep their value; any other value, including 0,
                    // becomes 3.
                    visit_product.status = transfer_product.getClientStatus();
                    visit_product.poll_data = transfer_product.poll_data;

                }
            }
        }

        visit.images = new ArrayList<>(images);
        visit.invalidateUnsyncImages();

        return visit;
    }

    /**
     * store_id comes from the caller rather than the Visit, and names, group names, images and
     * user_id are left unset.
     */
    public static VisitTransfer fromVisit(Visit v, int server_store_id) {
        VisitTransfer visit = new VisitTransfer();
        visit.client_id = v.visit_id;
        visit.id = v.server_visit_id;
        visit.store_id = server_store_id;
        visit.poll_id = v.server_poll_id;
        visit.start_time = v.start_timestamp / 1000;
        visit.end_time = v.end_timestamp / 1000;
        visit.location = new Location(v.lat, v.lng);
        visit.comment = v.comment;
        visit.poll_data = v.poll_data;

        visit.manufacturers = new ManufacturerData[v.manufacturers_data.length];
        for (int m = visit.manufacturers.length; m-- > 0; ) {
            ManufacturerData transfer_manuf = visit.manufacturers[m] = new ManufacturerData();
            VisitManufacturerData visit_manuf = v.manufacturers_data[m];
            transfer_manuf.manuf_id = visit_manuf.manufacturer_server_id;
            transfer_manuf.poll_id = visit_manuf.server_poll_id;
            transfer_manuf.poll_data = visit_manuf.poll_data;

            transfer_manuf.groups = new GroupData[visit_manuf.product_categories.length];
            for (int g = transfer_manuf.groups.length; g-- > 0; ) {
                GroupData transfer_group = transfer_manuf.groups[g] = new GroupData();
                VisitProductCategoryData visit_group = visit_manuf.product_categories[g];

                transfer_group.products = new ProductData[visit_group.products.length];
                for (int p = transfer_group.products.length; p-- > 0; ) {
                    ProductData transfer_product = transfer_group.products[p] = new ProductData();
                    VisitProductData visit_product = visit_group.products[p];

                    transfer_product.product_id = visit_product.product_id;
                    transfer_product.poll_id = visit_product.server_poll_id;
                    // Client statuses 1 to 3 are copied; any other value leaves status at 0, which
                    // getClientStatus later reads back as 3.
                    transfer_product.setStatusByClientStatus(visit_product.status);
                    transfer_product.poll_data = visit_product.poll_data;
                }
            }
        }
        return visit;
    }

    /**
     * Only the product list is sent; the transient group name is what toVisit passes to
     * VisitProductCategoryData.
     */
    public final static class GroupData {
        public ProductData[] products;
        public transient String group_name;
    }

    public final static class ManufacturerData extends FieldsTemplateData {
        public int manuf_id;
        public int poll_id;
        public GroupData[] groups;
        public transient VisitImageTransfer[] images;
        public transient String name;
    }

    public final static class ProductData extends FieldsTemplateData {
        public transient String name;
        public int product_id;
        public int poll_id;
        public int status;
        public transient VisitImageTransfer[] images;

        /**
         * Example: 0 or 7 both return 3, while 1 and 2 pass through.
         */
        private int getClientStatus() {
            switch (status) {
                case 1:
                    return 1;
                case 2:
                    return 2;
                default:
                    return 3;
            }
        }

        /**
         * Inverse of getClientStatus for 1 to 3; any other value leaves the current status
         * unchanged.
         */
        private void setStatusByClientStatus(int client_status) {
            switch (client_status) {
                case 1:
                    status = 1;
                    break;
                case 2:
                    status = 2;
                    break;
                case 3:
                    status = 3;
                    break;
            }
        }
    }

}
