package com.zendelix.sdk.objects.community.synchronization;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zendelix.sdk.api.BaseAnswer;

/**
 * The server's answer to a synced change: the object as stored there, or the errors why not.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncAnswer<T> extends BaseAnswer {

    @JsonProperty("object")
    private T mObject;

    public T getObject() {
        return mObject;
    }
}
