package com.zendelix.sdk.objects.search;

/**
 * Visitor with one overload per suggestion class.
 */
public interface ISuggestionAction {

    void handle(SearchSuggestion suggestion);
    void handle(CoordinateSuggestion suggestion);
    void handle(LocationSuggestion suggestion);
    void handle(OoiSuggestion suggestion);
}
