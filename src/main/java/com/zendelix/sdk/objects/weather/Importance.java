/*
 * Four-level rating read from JSON by its lowercase names; WeatherMain uses it for thunderstorm
 * probability and Wind for wind strength.
 */
package com.zendelix.sdk.objects.weather;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Importance {
    @JsonProperty("low") LOW,
    @JsonProperty("medium") MEDIUM,
    @JsonProperty("high") HIGH,
    @JsonProperty("extreme") EXTREME
}
