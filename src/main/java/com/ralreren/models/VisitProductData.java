/*
 * Represents one product inside a category, carrying its own poll_data answers from
 * FieldsTemplateData. clone copies the scalars and deep-copies the answers. The Parcelable code
 * writes scalars then the poll data map in one order that the parcel constructor mirrors.
 * Instances sort by name.
 */
package com.ralreren.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralreren.models.abstracts.FieldsTemplateData;

public final class VisitProductData extends FieldsTemplateData implements Parcelable, Cloneable, Comparable<VisitProductData> {
    public static final int STATUS_AVAILABLE = 1;
    public static final int STATUS_OUT_OF_STOCK = 2;
    public static final int STATUS_UNAVAILABLE = 3;

    public int product_id;
    public String name;
    public boolean active;
    public int status;
    public int server_poll_id = Integer.MIN_VALUE;

    /**
     * Every product built here starts active; poll_data starts empty from the base constructor and
     * server_poll_id starts at Integer.MIN_VALUE.
     */
    public VisitProductData(final int id, final String name, final int status) {
        product_id = id;
        this.name = name;
        this.status = status;
        active = true;
    }

    /**
     * Copying active after construction is needed because the constructor always sets it to true;
     * clonePollData gives the copy its own map and lists.
     */
    @SuppressWarnings("CloneDoesntCallSuperClone")
    public final VisitProductData clone() {
        final VisitProductData newData = new VisitProductData(product_id, name, status);

        newData.active = active;
        newData.status = status;
        newData.server_poll_id = server_poll_id;
        newData.poll_data = clonePollData(poll_data);

        return newData;
    }

    /**
     * Orders case-sensitively by name; a null name throws NullPointerException.
     */
    @Override
    public final int compareTo(final VisitProductData other) {
        return name.compareTo(other.name);
    }

    /* Parcelable implementation */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public VisitProductData createFromParcel(final Parcel source) {
            return new VisitProductData(source);
        }

        @Override
        public VisitProductData[] newArray(final int size) {
            return new VisitProductData[size];
        }
    };

    /**
     * Must read in the order writeToParcel writes: active, product_id, name, server_poll_id,
     * status, then poll data.
     */
    private VisitProductData(final Parcel source) {
        active = source.readByte() == 1;
        product_id = source.readInt();
        name = source.readString();
        server_poll_id = source.readInt();
        status = source.readInt();
        poll_data = readFromParcel(source);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The boolean is stored as byte 1 or 0 and read back as true only when it equals 1.
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeInt(product_id);
        dest.writeString(name);
        dest.writeInt(server_poll_id);
        dest.writeInt(status);
        // Resolves to the static FieldsTemplateData helper, which tags each answer with its value
        // shape.
        writeToParcel(dest, poll_data);
    }

    /* Parcelable implementation END */
}
