/*
 * Builds a lookup table, indexed by Suggestion.Type ordinal, that gives seven suggestion types the
 * numbers 1 to 7 in a fixed order: SEARCH, LOCATION, COORDINATE, SKIRESORT, LODGING, REGION, HUT.
 * The table is sized to every Type constant, so any type not listed keeps the array default of 0.
 */
package com.zendelix.showcase.search;

import com.zendelix.sdk.objects.search.Suggestion;

import kotlin.Metadata;

@Metadata(mv = {1, 4, 0})
public final class SuggestionTypeMap {
    // Filled once in the static block when the class is first used; look up with type.ordinal(),
    // for example LOCATION gives 2.
    public static final int[] $SwitchMap$com$zendelix$sdk$objects$search$Suggestion$Type = new int[Suggestion.Type.values().length];

    static {
        $SwitchMap$com$zendelix$sdk$objects$search$Suggestion$Type[Suggestion.Type.SEARCH.ordinal()] = 1;
        $SwitchMap$com$zendelix$sdk$objects$search$Suggestion$Type[Suggestion.Type.LOCATION.ordinal()] = 2;
        $SwitchMap$com$zendelix$sdk$objects$search$Suggestion$Type[Suggestion.Type.COORDINATE.ordinal()] = 3;
        $SwitchMap$com$zendelix$sdk$objects$search$Suggestion$Type[Suggestion.Type.SKIRESORT.ordinal()] = 4;
        $SwitchMap$com$zendelix$sdk$objects$search$Suggestion$Type[Suggestion.Type.LODGING.ordinal()] = 5;
        $SwitchMap$com$zendelix$sdk$objects$search$Suggestion$Type[Suggestion.Type.REGION.ordinal()] = 6;
        $SwitchMap$com$zendelix$sdk$objects$search$Suggestion$Type[Suggestion.Type.HUT.ordinal()] = 7;
    }
}
