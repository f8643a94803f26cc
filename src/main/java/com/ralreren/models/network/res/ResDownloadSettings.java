/*
 * Parses a JSON response body into a wrapper around an array of settings transfer objects;
 * subclasses may extend the class but cannot replace decode.
 */
package com.ralreren.models.network.res;

import com.google.gson.reflect.TypeToken;
import com.ralreren.models.network.RZResponse;
import com.ralreren.models.transfer.SettingsTransfer;

public class ResDownloadSettings extends RZResponse {
    public RZResponse.JSONWrapper<SettingsTransfer[]> decoded_response;

    @Override
    public final void decode(final String JSON_response_) {
        decoded_response = gson.fromJson(JSON_response_, new TypeToken<RZResponse.JSONWrapper<SettingsTransfer[]>>() {}.getType());
    }
}
