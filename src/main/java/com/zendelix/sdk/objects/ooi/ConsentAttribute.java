/*
 * Holds a named consent topic made of sections, which hold options, which in turn hold settings.
 * updateConsentSetting pushes a setting change down that tree: this builder rebuilds each section,
 * each section rebuilds each option, and each option swaps in the setting with the matching key.
 * Existing sections and options are not changed, because new ones are built in their place. The
 * caller must call build to get the updated attribute.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = ConsentAttribute.Builder.class)
public class ConsentAttribute {

    private final String mName;
    private final String mTitle;
    private final String mDescription;
    private final List<ConsentSection> mSections;

    public String getName() { return mName; }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public List<ConsentSection> getSections() { return mSections; }

    private ConsentAttribute(Builder builder) {
        mName = builder.mName;
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        // There is no null check here; a null sections list is passed straight to
        // CollectionUtils.safeCopy.
        mSections = CollectionUtils.safeCopy(builder.mSections);
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mName;
        private String mTitle;
        private String mDescription;
        private List<ConsentSection> mSections;

        public Builder() {}

        public Builder(ConsentAttribute original) {
            mName = original.mName;
            mTitle = original.mTitle;
            mDescription = original.mDescription;
            mSections = CollectionUtils.safeCopy(original.mSections);
        }

        @JsonProperty("name") public Builder name(String name) { mName = name; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("description") public Builder description(String description) { mDescription = description; return this; }
        @JsonProperty("sections") public Builder sections(List<ConsentSection> sections) { mSections = sections; return this; }

        /**
         * Applies the setting to every section, keeping the order.
         */
        public Builder updateConsentSetting(ConsentSetting setting) {
            // With no sections set, the call does nothing. Otherwise a new list replaces the old
            // one, so a list passed to sections() is not modified.
            if (mSections != null) {
                List<ConsentSection> updated = new ArrayList<>();
                for (ConsentSection each : mSections) {
                    updated.add(each.newBuilder().updateConsentSetting(setting).build());
                }
                mSections = updated;
            }
            return this;
        }

        public ConsentAttribute build() { return new ConsentAttribute(this); }
    }
}
