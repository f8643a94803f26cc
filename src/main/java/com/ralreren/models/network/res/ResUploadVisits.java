/*
 * Decodes the reply to a visits upload into a wrapper around an integer-to-integer map, with gson
 * turning the JSON string keys into Integer.
 */
package com.ralreren.models.network.res;

import com.google.gson.reflect.TypeToken;
import com.ralreren.models.network.RZResponse;

import java.util.HashMap;

public final class ResUploadVisits extends RZResponse {
    public RZResponse.JSONWrapper<HashMap<Integer, Integer>> decoded_response;

    @Override
    public void decode(final String JSON_response_) {
        decoded_response = gson.fromJson(JSON_response_, new TypeToken<RZResponse.JSONWrapper<HashMap<Integer, Integer>>>() {}.getType());
    }
}
