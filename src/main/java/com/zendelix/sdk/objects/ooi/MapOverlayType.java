/*
 * Map overlay kinds read from the JSON strings "mtb" and "cycling".
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum MapOverlayType {
    @JsonProperty("mtb") MTB,
    @JsonProperty("cycling") CYCLING
}
