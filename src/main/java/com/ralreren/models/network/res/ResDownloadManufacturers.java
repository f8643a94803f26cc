/*
 * Decodes a JSON response body with the inherited gson instance into a wrapper around an array of
 * manufacturer transfer objects.
 */
package com.ralreren.models.network.res;

import com.google.gson.reflect.TypeToken;
import com.ralreren.models.network.RZResponse;
import com.ralreren.models.transfer.ManufacturerTransfer;

public final class ResDownloadManufacturers extends RZResponse {
    public RZResponse.JSONWrapper<ManufacturerTransfer[]> decoded_response;

    @Override
    public void decode(final String JSON_response_) {
        // Unlike the job and job template responses, this calls gson directly instead of
        // fromJSONTransferArray.
        decoded_response = gson.fromJson(JSON_response_, new TypeToken<RZResponse.JSONWrapper<ManufacturerTransfer[]>>() {}.getType());
    }
}
