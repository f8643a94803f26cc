package com.ralreren.interfaces;

import com.ralreren.models.network.RZResponse;

/**
 * Interface for network services. All networks services must implement these two methods for error handling and success.
 */
public interface INetworkReceiver<T extends RZResponse> {
    /**
     * Success path. receiveError gets the same response type on failure.
     */
    void receive(final RZResponse rz);
    void receiveError(final RZResponse rz);
}
