/*
 * Groups products under a category name. clone rebuilds the product array from per-product clones,
 * and cloneArray applies that to a whole array for VisitManufacturerData. The parcel form is the
 * name followed by a typed array of products, and instances order by category_name.
 */
package com.ralreren.models;

import android.os.Parcel;
import android.os.Parcelable;

public final class VisitProductCategoryData implements Parcelable, Cloneable, Comparable<VisitProductCategoryData> {
    public String category_name;
    public VisitProductData[] products;

    /**
     * Keeps the given array reference; it is not copied.
     */
    public VisitProductCategoryData(final String name, final VisitProductData[] products) {
        category_name = name;
        this.products = products;
    }

    /**
     * Builds a new array of cloned products so the copy shares no VisitProductData with the
     * original; a null products array or element throws NullPointerException.
     */
    @SuppressWarnings("CloneDoesntCallSuperClone")
    public final VisitProductCategoryData clone() {
        final int products_count = products.length;
        final VisitProductData[] products = new VisitProductData[products_count];

        for (int i = products_count - 1; i >= 0; --i) {
            products[i] = this.products[i].clone();
        }

        return new VisitProductCategoryData(category_name, products);
    }

    /**
     * Walks from the end down; the source must be non-null with non-null elements.
     */
    public static VisitProductCategoryData[] cloneArray(final VisitProductCategoryData[] src) {
        final int l = src.length;
        final VisitProductCategoryData[] dest = new VisitProductCategoryData[l];

        for (int i = l - 1; i >= 0; --i) {
            dest[i] = src[i].clone();
        }

        return dest;
    }

    /**
     * Case-sensitive lexicographic order by category_name; a null name throws.
     */
    @Override
    public final int compareTo(final VisitProductCategoryData other) {
        return category_name.compareTo(other.category_name);
    }

    /* Parcelable implementation */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public VisitProductCategoryData createFromParcel(final Parcel source) {
            return new VisitProductCategoryData(source);
        }

        @Override
        public VisitProductCategoryData[] newArray(final int size) {
            return new VisitProductCategoryData[size];
        }
    };

    private VisitProductCategoryData(final Parcel source) {
        category_name = source.readString();
        // The cast works because VisitProductData.CREATOR.newArray returns a VisitProductData[].
        products = (VisitProductData[]) source.createTypedArray(VisitProductData.CREATOR);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(category_name);
        // Writes each product through its own writeToParcel, so the product format decides this
        // nested layout.
        dest.writeTypedArray(products, 0);
    }

    /* Parcelable implementation END */
}
