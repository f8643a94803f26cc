package com.ralreren.interfaces;

/**
 * Interface inheriting classes must invalidate components in the class
 */
public interface IInvalidatable {
    /**
     * Implementations refresh the components they hold when this is called.
     */
    void invalidate();
}
