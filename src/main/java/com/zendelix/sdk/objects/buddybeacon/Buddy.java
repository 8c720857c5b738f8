package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Buddy.Builder.class)
public class Buddy {

    private final String mId;
    private final String mName;

    public String getId() { return mId; }
    public String getName() { return mName; }

    private Buddy(Builder builder) {
        mId = builder.mId;
        mName = builder.mName;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mId;
        private String mName;

        public Builder() {}

        public Builder(Buddy original) {
            mId = original.mId;
            mName = original.mName;
        }


        @JsonProperty("id")
        public Builder id(String id) { mId = id; return this; }

        @JsonProperty("name")
        public Builder name(String name) { mName = name; return this; }

        public Buddy build() { return new Buddy(this); }
    }
}
