package com.ralreren.interfaces;

/**
 * Interface for data models that can be validated to make soundness if the data model
 */
public interface IValidatable {
    /**
     * Returns true when the model's data is consistent enough to use.
     */
    boolean isValid();
}
