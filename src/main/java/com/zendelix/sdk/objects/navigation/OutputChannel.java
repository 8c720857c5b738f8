/*
 * The JSON strings "ui" and "speech" name the channels an announcement lists.
 */
package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum OutputChannel {
    @JsonProperty("ui") UI,
    @JsonProperty("speech") SPEECH
}
