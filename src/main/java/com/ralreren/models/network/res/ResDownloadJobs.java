/*
 * Decodes a JSON response body into a wrapper around an array of job transfer objects, using the
 * inherited fromJSONTransferArray helper.
 */
package com.ralreren.models.network.res;

import com.google.gson.reflect.TypeToken;
import com.ralreren.models.network.RZResponse;
import com.ralreren.models.transfer.JobTransfer;

public final class ResDownloadJobs extends RZResponse {
    public RZResponse.JSONWrapper<JobTransfer[]> decoded_response;

    @Override
    public void decode(final String JSON_response_) {
        decoded_response = fromJSONTransferArray(JSON_response_, new TypeToken<RZResponse.JSONWrapper<JobTransfer[]>>() {}.getType());
    }
}
