package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An object that can tell whether it holds the data it needs to be used.
 */
public interface Validatable {

    @JsonIgnore
    boolean isValid();
}
