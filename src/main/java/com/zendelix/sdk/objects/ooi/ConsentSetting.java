/*
 * Holds one consent entry (a key, a title and a nullable Boolean value), which Jackson reads from
 * JSON through the nested Builder instead of a constructor. Jackson calls the annotated builder
 * setter for each key present and then build(), which copies the builder's fields into the final
 * fields. newBuilder() seeds a builder from an existing instance, so one field can be changed
 * without touching the original.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = ConsentSetting.Builder.class)
public class ConsentSetting {

    private final String mKey;
    private final String mTitle;
    /**
     * Boxed, so a missing or null "value" key stays null rather than becoming false.
     */
    private final Boolean mValue;

    public String getKey() { return mKey; }
    public String getTitle() { return mTitle; }
    public Boolean getValue() { return mValue; }

    private ConsentSetting(Builder builder) {
        mKey = builder.mKey;
        mTitle = builder.mTitle;
        mValue = builder.mValue;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mKey;
        private String mTitle;
        private Boolean mValue;

        public Builder() {}

        public Builder(ConsentSetting original) {
            mKey = original.mKey;
            mTitle = original.mTitle;
            mValue = original.mValue;
        }

        @JsonProperty("key") public Builder key(String key) { mKey = key; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("value") public Builder value(Boolean value) { mValue = value; return this; }

        public ConsentSetting build() { return new ConsentSetting(this); }
    }
}
