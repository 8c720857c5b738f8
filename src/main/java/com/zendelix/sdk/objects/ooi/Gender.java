/*
 * Gender values read from the lowercase JSON strings "male", "female", "diverse" and
 * "unspecified".
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Gender {
    @JsonProperty("male") MALE,
    @JsonProperty("female") FEMALE,
    @JsonProperty("diverse") DIVERSE,
    @JsonProperty("unspecified") UNSPECIFIED
}
