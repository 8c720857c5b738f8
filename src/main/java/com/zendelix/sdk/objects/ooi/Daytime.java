/*
 * Daytime values that Jackson reads from the JSON strings "forenoon", "afternoon" and "allDay".
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Daytime {
    @JsonProperty("forenoon") FORENOON,
    @JsonProperty("afternoon") AFTERNOON,
    @JsonProperty("allDay") ALLDAY
}
