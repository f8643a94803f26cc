/*
 * Holds one manufacturer's answers, inherited as poll_data, with a tree of product categories,
 * each holding products. clone makes a deep copy by going through
 * VisitProductCategoryData.cloneArray, which clones every product, and through clonePollData.
 * Parcelling writes the scalar fields, then the categories as a typed array, then poll_data
 * through the base class helper, and the parcel constructor reads them back in that same order.
 * Instances sort by manufacturer_name.
 */
package com.ralreren.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralreren.models.abstracts.FieldsTemplateData;

public final class VisitManufacturerData extends FieldsTemplateData implements Parcelable, Cloneable, Comparable<VisitManufacturerData> {
    public String manufacturer_name;
    public VisitProductCategoryData[] product_categories;
    public boolean complete = false;
    public int server_poll_id = Integer.MIN_VALUE;
    public int manufacturer_server_id = Integer.MIN_VALUE;

    public VisitManufacturerData() {
    }

    /**
     * Gives the copy new category, product and poll_data containers, so editing it leaves the
     * original alone. A null product_categories throws in cloneArray when it reads src.length.
     */
    @SuppressWarnings("CloneDoesntCallSuperClone")
    public final VisitManufacturerData clone() {
        final VisitManufacturerData newData = new VisitManufacturerData();

        newData.complete = complete;
        newData.manufacturer_server_id = manufacturer_server_id;
        newData.server_poll_id = server_poll_id;
        newData.manufacturer_name = manufacturer_name;
        newData.product_categories = cloneProductCategories();
        newData.poll_data = clonePollData(poll_data);

        return newData;
    }

    /**
     * Fills the output from the last index down; a null src or null element throws
     * NullPointerException.
     */
    public static VisitManufacturerData[] cloneArray(final VisitManufacturerData[] src) {
        final int size = src.length;
        final VisitManufacturerData[] outputs = new VisitManufacturerData[size];
        for (int i = size - 1; i >= 0; i--) {
            outputs[i] = src[i].clone();
        }

        return outputs;
    }

    public final VisitProductCategoryData[] cloneProductCategories() {
        return VisitProductCategoryData.cloneArray(product_categories);
    }

    @Override
    public final int compareTo(final VisitManufacturerData other) {
        return manufacturer_name.compareTo(other.manufacturer_name);
    }

    /* Parcelable implementation */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public VisitManufacturerData createFromParcel(final Parcel source) {
            return new VisitManufacturerData(source);
        }

        @Override
        public VisitManufacturerData[] newArray(final int size) {
            return new VisitManufacturerData[size];
        }
    };

    /**
     * The read order must mirror writeToParcel: complete, manufacturer_server_id, server_poll_id,
     * name, categories, then poll data.
     */
    private VisitManufacturerData(final Parcel source) {
        complete = source.readByte() == 1;
        manufacturer_server_id = source.readInt();
        server_poll_id = source.readInt();
        manufacturer_name = source.readString();
        // The cast holds because the raw creator's newArray builds a real
        // VisitProductCategoryData[].
        product_categories = (VisitProductCategoryData[]) source.createTypedArray(VisitProductCategoryData.CREATOR);
        poll_data = readFromParcel(source);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeByte((byte) (complete ? 1 : 0));
        dest.writeInt(manufacturer_server_id);
        dest.writeInt(server_poll_id);
        dest.writeString(manufacturer_name);
        dest.writeTypedArray(product_categories, 0);
        // The two-argument call resolves to the static FieldsTemplateData helper, not back to this
        // method.
        writeToParcel(dest, poll_data);
    }

    /* Parcelable implementation END */
}
