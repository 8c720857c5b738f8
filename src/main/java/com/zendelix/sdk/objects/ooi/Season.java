package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Season {
    @JsonProperty("january") JANUARY,
    @JsonProperty("february") FEBRUARY,
    @JsonProperty("march") MARCH,
    @JsonProperty("april") APRIL,
    @JsonProperty("may") MAY,
    @JsonProperty("june") JUNE,
    @JsonProperty("july") JULY,
    @JsonProperty("august") AUGUST,
    @JsonProperty("september") SEPTEMBER,
    @JsonProperty("october") OCTOBER,
    @JsonProperty("november") NOVEMBER,
    @JsonProperty("december") DECEMBER
}
