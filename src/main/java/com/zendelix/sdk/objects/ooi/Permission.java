/*
 * Maps the permission strings "update", "delete", "publish" and "createOf" to enum constants.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Permission {
    @JsonProperty("update") UPDATE,
    @JsonProperty("delete") DELETE,
    @JsonProperty("publish") PUBLISH,
    @JsonProperty("createOf") CREATE_OF
}
