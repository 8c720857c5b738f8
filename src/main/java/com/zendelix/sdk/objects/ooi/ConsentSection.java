/*
 * Holds a consent section: a title, a description and its options. Its builder's
 * updateConsentSetting is the middle step of the update chain, and it rebuilds each option through
 * that option's own update.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = ConsentSection.Builder.class)
public class ConsentSection {

    private final String mTitle;
    private final String mDescription;
    private final List<ConsentOption> mOptions;

    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public List<ConsentOption> getOptions() { return mOptions; }

    private ConsentSection(Builder builder) {
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        // There is no null check here; a null options list is passed straight to
        // CollectionUtils.safeCopy.
        mOptions = CollectionUtils.safeCopy(builder.mOptions);
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mTitle;
        private String mDescription;
        private List<ConsentOption> mOptions;

        public Builder() {}

        public Builder(ConsentSection original) {
            mTitle = original.mTitle;
            mDescription = original.mDescription;
            mOptions = CollectionUtils.safeCopy(original.mOptions);
        }

        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("description") public Builder description(String description) { mDescription = description; return this; }
        @JsonProperty("options") public Builder options(List<ConsentOption> options) { mOptions = options; return this; }

        /**
         * Applies the setting to every option, keeping the order.
         */
        public Builder updateConsentSetting(ConsentSetting setting) {
            // Options keep their order, and each one is rebuilt even when none of its settings
            // matches the key, so every option object in the result is new. A null options list
            // stays null.
            if (mOptions != null) {
                List<ConsentOption> updated = new ArrayList<>();
                for (ConsentOption each : mOptions) {
                    updated.add(each.newBuilder().updateConsentSetting(setting).build());
                }
                // The old list object is dropped rather than edited, so a list given to options()
                // is not changed.
                mOptions = updated;
            }
            return this;
        }

        public ConsentSection build() { return new ConsentSection(this); }
    }
}
