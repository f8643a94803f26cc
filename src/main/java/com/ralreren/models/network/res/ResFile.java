/*
 * Holds a file result: a resource path, a local storage path and an optional bitmap, all set at
 * construction; decode ignores any JSON body.
 */
package com.ralreren.models.network.res;

import android.graphics.Bitmap;

import com.ralreren.models.network.RZResponse;

public final class ResFile extends RZResponse {
    public Bitmap bitmap;
    public String resource_path;
    public String storage_path;

    public ResFile(final String resource_path_, final String storage_path_, final Bitmap bitmap_) {
        resource_path = resource_path_;
        storage_path = storage_path_;
        bitmap = bitmap_;
    }

    public ResFile(final String resource_path_, final String storage_path_) {
        // The two-argument form leaves bitmap null.
        this(resource_path_, storage_path_, null);
    }

    @Override
    public void decode(final String JSON_response_) {
        return;
    }
}
