/*
 * Identifies a routing engine; JSON reads and writes it as the lowercase strings shown.
 */
package com.zendelix.sdk.objects.geojson.edit;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum RoutingEngine {
    @JsonProperty("zendelix") ZENDELIX,
    @JsonProperty("osrm") OSRM,
    @JsonProperty("unknown") UNKNOWN
}
