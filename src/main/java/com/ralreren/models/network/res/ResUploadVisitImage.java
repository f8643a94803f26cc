/*
 * Decodes the reply to a visit image upload into a wrapper around one visit image transfer object,
 * not an array.
 */
package com.ralreren.models.network.res;

import com.google.gson.reflect.TypeToken;
import com.ralreren.models.network.RZResponse;
import com.ralreren.models.transfer.VisitImageTransfer;

public final class ResUploadVisitImage extends RZResponse {
    public RZResponse.JSONWrapper<VisitImageTransfer> decoded_response;

    @Override
    public void decode(final String JSON_response_) {
        decoded_response = gson.fromJson(JSON_response_, new TypeToken<RZResponse.JSONWrapper<VisitImageTransfer>>() {}.getType());
    }
}
