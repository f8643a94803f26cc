/*
 * Parses a JSON response body with the inherited gson instance into a wrapper around an array of
 * store info transfer objects.
 */
package com.ralreren.models.network.res;

import com.google.gson.reflect.TypeToken;
import com.ralreren.models.network.RZResponse;
import com.ralreren.models.transfer.StoreInfoTransfer;

public final class ResDownloadStoreInfo extends RZResponse {
    public RZResponse.JSONWrapper<StoreInfoTransfer[]> decoded_response;

    @Override
    public void decode(final String JSON_response_) {
        decoded_response = gson.fromJson(JSON_response_, new TypeToken<RZResponse.JSONWrapper<StoreInfoTransfer[]>>() {}.getType());
    }
}
