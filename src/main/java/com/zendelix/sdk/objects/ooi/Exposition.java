/*
 * Eight compass directions read from the abbreviations "N" through "NW", so "NE" becomes
 * NORTH_EAST and "SW" becomes SOUTH_WEST.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Exposition {
    @JsonProperty("N") NORTH,
    @JsonProperty("NE") NORTH_EAST,
    @JsonProperty("E") EAST,
    @JsonProperty("SE") SOUTH_EAST,
    @JsonProperty("S") SOUTH,
    @JsonProperty("SW") SOUTH_WEST,
    @JsonProperty("W") WEST,
    @JsonProperty("NW") NORTH_WEST
}
