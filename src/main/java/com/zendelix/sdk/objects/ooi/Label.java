/*
 * Labels read from camel-case JSON strings, so "proPlus" maps to PRO_PLUS and
 * "publicTransportFriendly" to PUBLIC_TRANSPORT_FRIENDLY. Renaming a constant is harmless while
 * its annotation value stays the same.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Label {
    @JsonProperty("top") TOP,
    @JsonProperty("premium") PREMIUM,
    @JsonProperty("plan") PLAN,
    @JsonProperty("pro") PRO,
    @JsonProperty("proPlus") PRO_PLUS,
    @JsonProperty("verified") VERIFIED,
    @JsonProperty("question") QUESTION,
    @JsonProperty("answer") ANSWER,
    @JsonProperty("review") REVIEW,
    @JsonProperty("publicTransportFriendly") PUBLIC_TRANSPORT_FRIENDLY
}
