/*
 * Adds the contents array to the errors of BaseAnswer; Response.get() returns these items for such
 * an answer.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of objects: <code>{"contents": [...]}</code>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentsAnswer<T> extends BaseAnswer {

    /**
     * Empty when the answer has no contents field.
     */
    @JsonProperty("contents")
    private List<T> mContents = new ArrayList<>();

    public List<T> getContents() {
        return mContents;
    }
}
