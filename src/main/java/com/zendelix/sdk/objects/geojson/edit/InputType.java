/*
 * Four input kinds, each read and written as its lower-case JSON string.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum InputType {
    @JsonProperty("manual") MANUAL,
    @JsonProperty("routing") ROUTING,
    @JsonProperty("gpx") GPX,
    @JsonProperty("recorded") RECORDED
}
