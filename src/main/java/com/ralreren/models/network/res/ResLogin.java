/*
 * Decodes a login reply into a wrapper around a single Data record with user id, company id,
 * email, name and profile image URL.
 */
package com.ralreren.models.network.res;

import com.google.gson.reflect.TypeToken;
import com.ralreren.models.network.RZResponse;

public final class ResLogin extends RZResponse {
    public RZResponse.JSONWrapper<Data> decoded_response;

    @Override
    public void decode(final String JSON_response_) {
        decoded_response = gson.fromJson(JSON_response_, new TypeToken<RZResponse.JSONWrapper<Data>>() {}.getType());
    }

    public static final class Data {
        public int id;
        public int company_id;
        public String email;
        public String name;
        /**
         * Gson builds Data through the private no-argument constructor, so this stays empty
         * instead of null when the reply omits the field.
         */
        public String profile_img_url = "";

        private Data() {}
    }
}
