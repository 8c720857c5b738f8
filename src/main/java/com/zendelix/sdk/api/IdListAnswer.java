/*
 * Reads one block of ids with an optional total count and exposes them through IdListResponse;
 * getIds copies the ids out of the IdObject entries in the server's order.
 */
package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.objects.IdObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of objects known by their ids (and meta data such as their timestamps):
 * <code>{"contents": [{"id": "1"}, {"id": "2"}], "totalCount": 57}</code>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdListAnswer extends BaseAnswer implements IdListResponse {

    @JsonProperty("contents")
    private List<IdObject> mContents = new ArrayList<>();

    /**
     * Boxed, so a missing totalCount stays null, meaning unknown.
     */
    @JsonProperty("totalCount")
    private Integer mTotalCount;

    public List<IdObject> getContents() {
        return mContents;
    }

    /**
     * JsonIgnore keeps this derived list from being written as an extra ids property beside
     * contents.
     */
    @JsonIgnore
    @Override
    public List<String> getIds() {
        // A new list on each call; changing it leaves the answer unchanged.
        List<String> ids = new ArrayList<>();
        for (IdObject content : mContents) {
            ids.add(content.getId());
        }
        return ids;
    }

    @Override
    public Integer getTotalCount() {
        return mTotalCount;
    }
}
