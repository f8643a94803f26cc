/*
 * Models one image tied to another record through type and bind_id. clone copies it field by
 * field, and the Parcelable code writes and reads its fields in one fixed order. temp is
 * transient, so Java serialization and Gson's default settings skip it, but the parcel still
 * carries it.
 */
package com.ralreren.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class VisitImage implements Cloneable, Parcelable {
    public static final int TYPE_PRODUCT = 1;
    public static final int TYPE_MANUFACTURER = 2;
    public static final int TYPE_VISIT = 3;

    public int type;
    public int bind_id;
    public String name;
    public String url;
    public String thumbnail_url;
    /**
     * Defaults to false; only the four-argument constructor, clone and the parcel constructor set
     * it.
     */
    public transient boolean temp = false;

    public VisitImage() {
    }

    /**
     * url and thumbnail_url start as empty strings here, while the no-argument constructor leaves
     * them null.
     */
    public VisitImage(final int type, final int bind_id, final String name, final boolean temp) {
        this.type = type;
        this.bind_id = bind_id;
        this.name = name;
        this.temp = temp;

        thumbnail_url = url = "";
    }

    public final String getThumbnailName() {
        return getThumbnailName(name);
    }

    /**
     * Prefixes an underscore: "a.jpg" gives "_a.jpg". A null name gives "_null", because char plus
     * String is string concatenation.
     */
    public static String getThumbnailName(final String name) {
        return '_' + name;
    }

    /**
     * Builds a new instance and copies every field; strings are immutable, so sharing them is
     * enough.
     */
    @SuppressWarnings("CloneDoesntCallSuperClone")
    public final VisitImage clone() {
        final VisitImage visitImage = new VisitImage();
        visitImage.temp = temp;
        visitImage.type = type;
        visitImage.bind_id = bind_id;
        visitImage.name = name;
        visitImage.url = url;
        visitImage.thumbnail_url = thumbnail_url;

        return visitImage;
    }

    /**
     * Presizes the new list and clones each element, so the copies are independent of the source;
     * a null element throws NullPointerException.
     */
    public static ArrayList<VisitImage> cloneArrayList(final ArrayList<VisitImage> source) {
        final ArrayList<VisitImage> images = new ArrayList<>(source.size());

        for (final VisitImage image: source) {
            images.add(image.clone());
        }

        return images;
    }

    /* Parcelable implementation */
    public static final Creator CREATOR = new Creator() {
        @Override
        public VisitImage createFromParcel(final Parcel source) {
            return new VisitImage(source);
        }

        @Override
        public VisitImage[] newArray(final int size) {
            return new VisitImage[size];
        }
    };

    /**
     * Must read exactly in writeToParcel's order: temp byte, type, bind_id, name, url,
     * thumbnail_url.
     */
    private VisitImage(final Parcel source) {
        temp = source.readByte() == 1;
        type = source.readInt();
        bind_id = source.readInt();
        name = source.readString();
        url = source.readString();
        thumbnail_url = source.readString();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The boolean travels as byte 1 or 0; the reader treats only 1 as true.
        dest.writeByte((byte) (temp ? 1 : 0));
        dest.writeInt(type);
        dest.writeInt(bind_id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(thumbnail_url);
    }
}
