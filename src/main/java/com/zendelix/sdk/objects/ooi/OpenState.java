/*
 * Open states read from JSON strings, where "open" maps to OPENED and "partlyOpen" to
 * PARTLY_OPENED.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum OpenState {
    @JsonProperty("open") OPENED,
    @JsonProperty("partlyOpen") PARTLY_OPENED,
    @JsonProperty("closed") CLOSED,
    @JsonProperty("unknown") UNKNOWN
}
