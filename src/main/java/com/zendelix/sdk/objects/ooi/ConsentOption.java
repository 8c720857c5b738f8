/*
 * Holds one consent option, made of a title, a description and its settings list; the builder can
 * swap a single setting by key.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = ConsentOption.Builder.class)
public class ConsentOption {

    private final String mTitle;
    private final String mDescription;
    private final List<ConsentSetting> mSettings;

    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    public List<ConsentSetting> getSettings() { return mSettings; }

    private ConsentOption(Builder builder) {
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mSettings = CollectionUtils.safeCopy(builder.mSettings);
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mTitle;
        private String mDescription;
        private List<ConsentSetting> mSettings;

        public Builder() {}

        public Builder(ConsentOption original) {
            mTitle = original.mTitle;
            mDescription = original.mDescription;
            mSettings = CollectionUtils.safeCopy(original.mSettings);
        }

        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("description") public Builder description(String description) { mDescription = description; return this; }
        @JsonProperty("settings") public Builder settings(List<ConsentSetting> settings) { mSettings = settings; return this; }

        /**
         * Replaces the setting with the same key, if there is one.
         */
        public Builder updateConsentSetting(ConsentSetting setting) {
            // A null settings list means there is nothing to update. Otherwise a new list is
            // built, so the list passed to settings() is left unmodified.
            if (mSettings != null) {
                List<ConsentSetting> updated = new ArrayList<>();
                for (ConsentSetting each : mSettings) {
                    // The new setting replaces every entry whose key equals its own, so duplicate
                    // keys are all replaced. Entries with a null key are never replaced, and if no
                    // key matches, the list keeps its old contents. For example, keys a, b, a with
                    // a new setting of key a give new, b, new.
                    updated.add(each.getKey() != null && each.getKey().equals(setting.getKey()) ? setting : each);
                }
                mSettings = updated;
            }
            return this;
        }

        public ConsentOption build() { return new ConsentOption(this); }
    }
}
