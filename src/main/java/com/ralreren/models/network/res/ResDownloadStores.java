/*
 * Decodes a JSON response body into a wrapper around an array of store transfer objects, going
 * through the array factory in FieldsTemplateData instead of plain gson.
 */
package com.ralreren.models.network.res;

import com.google.gson.reflect.TypeToken;
import com.ralreren.models.abstracts.FieldsTemplateData;
import com.ralreren.models.network.RZResponse;
import com.ralreren.models.transfer.StoreTransfer;

public final class ResDownloadStores extends RZResponse {
    public RZResponse.JSONWrapper<StoreTransfer[]> decoded_response;

    @Override
    public void decode(final String JSON_response_) {
        // The TypeToken passes the full generic wrapper type so the factory can build
        // StoreTransfer elements despite erasure.
        decoded_response = FieldsTemplateData.JSONFactory.fromJSONTransferArray(JSON_response_, new TypeToken<RZResponse.JSONWrapper<StoreTransfer[]>>() {}.getType());
    }
}
