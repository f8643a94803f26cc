/*
 * Decodes a JSON reply into the untyped wrapper, keeping only the wrapper with no typed payload.
 */
package com.ralreren.models.network.res;

import com.ralreren.models.network.RZResponse;

public final class ResEmpty extends RZResponse {
    public RZResponse.JSONWrapper decoded_response;

    @Override
    public void decode(final String JSON_response_) {
        // Passing the raw class leaves the payload without a generic element type.
        decoded_response = gson.fromJson(JSON_response_, RZResponse.JSONWrapper.class);
    }
}
