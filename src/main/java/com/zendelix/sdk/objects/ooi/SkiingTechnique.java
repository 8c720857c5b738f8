/*
 * Maps the JSON strings "classic" and "skating" to the two enum constants.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum SkiingTechnique {
    @JsonProperty("classic") CLASSIC,
    @JsonProperty("skating") SKATING
}
