/*
 * Decodes a JSON response body into a wrapper around an array of visit transfer objects, going
 * through the array factory in FieldsTemplateData instead of plain gson.
 */
package com.ralreren.models.network.res;

import com.google.gson.reflect.TypeToken;
import com.ralreren.models.abstracts.FieldsTemplateData;
import com.ralreren.models.network.RZResponse;
import com.ralreren.models.transfer.VisitTransfer;

public final class ResDownloadVisits extends RZResponse {
    public RZResponse.JSONWrapper<VisitTransfer[]> decoded_response;

    @Override
    public void decode(final String JSON_response_) {
        // The TypeToken passes the full generic wrapper type so the factory can build
        // VisitTransfer elements despite erasure.
        decoded_response = FieldsTemplateData.JSONFactory.fromJSONTransferArray(JSON_response_, new TypeToken<RZResponse.JSONWrapper<VisitTransfer[]>>() {}.getType());
    }
}
