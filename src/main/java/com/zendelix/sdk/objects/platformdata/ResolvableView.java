/*
 * Lists the views that can be resolved. Each constant is read from and written to JSON under the
 * camel-case string in its annotation, so "belayBlockEdit" maps to BELAY_BLOCK_EDIT.
 */
package com.zendelix.sdk.objects.platformdata;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ResolvableView {
    @JsonProperty("expositionAndRiskPotentialEdit") EXPOSITION_AND_RISK_POTENTIAL_EDIT,
    @JsonProperty("belayBlockEdit") BELAY_BLOCK_EDIT,
    @JsonProperty("crossCountrySkiingTechniqueEdit") CROSS_COUNTRY_SKIING_TECHNIQUE_EDIT,
    @JsonProperty("crossCountrySkiingLastGrooming") CROSS_COUNTRY_SKIING_LAST_GROOMING
}
