/*
 * Decodes a JSON response body into a wrapper around an array of job template transfer objects,
 * kept in the public decoded_response field.
 */
package com.ralreren.models.network.res;

import com.google.gson.reflect.TypeToken;
import com.ralreren.models.network.RZResponse;
import com.ralreren.models.transfer.JobTemplateTransfer;

public final class ResDownloadJobTemplates extends RZResponse {
    public RZResponse.JSONWrapper<JobTemplateTransfer[]> decoded_response;

    @Override
    public void decode(final String JSON_response_) {
        // The anonymous TypeToken subclass keeps the full generic type, which erasure would
        // otherwise drop.
        decoded_response = fromJSONTransferArray(JSON_response_, new TypeToken<RZResponse.JSONWrapper<JobTemplateTransfer[]>>() {}.getType());
    }
}
