package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of ids: <code>{"ids": ["1", "2"], "totalCount": 57}</code>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdListAnswer extends BaseAnswer implements IdListResponse {

    @JsonProperty("ids")
    private List<String> mIds = new ArrayList<>();

    @JsonProperty("totalCount")
    private Integer mTotalCount;

    public IdListAnswer() {
    }

    public IdListAnswer(List<String> ids, Integer totalCount) {
        mIds = ids;
        mTotalCount = totalCount;
    }

    @Override
    public List<String> getIds() {
        return mIds;
    }

    @Override
    public Integer getTotalCount() {
        return mTotalCount;
    }
}
