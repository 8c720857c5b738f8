/*
 * Difficulty labels read from the lowercase JSON strings "easy", "moderate", "difficult" and
 * "unknown".
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum DifficultyLabel {
    @JsonProperty("easy") EASY,
    @JsonProperty("moderate") MODERATE,
    @JsonProperty("difficult") DIFFICULT,
    @JsonProperty("unknown") UNKNOWN
}
