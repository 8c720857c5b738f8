/*
 * Routing modes; each one is read and written in JSON as its lowercase annotated string.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum RoutingMode {
    @JsonProperty("activity") ACTIVITY,
    @JsonProperty("fastest") FASTEST,
    @JsonProperty("shortest") SHORTEST
}
