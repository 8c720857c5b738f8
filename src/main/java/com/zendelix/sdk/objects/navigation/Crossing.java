package com.zendelix.sdk.objects.navigation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = Crossing.Builder.class)
public class Crossing {

    private final String mAnnouncement;
    private final Sign mSign;
    private final List<OutputChannel> mOutputChannels;

    public String getAnnouncement() { return mAnnouncement; }
    public Sign getSign() { return mSign; }
    public List<OutputChannel> getOutputChannels() { return mOutputChannels; }

    private Crossing(Builder builder) {
        mAnnouncement = builder.mAnnouncement;
        mSign = builder.mSign;
        mOutputChannels = builder.mOutputChannels != null ? CollectionUtils.safeCopy(builder.mOutputChannels) : new ArrayList<>();
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mAnnouncement;
        private Sign mSign;
        private List<OutputChannel> mOutputChannels;

        public Builder() {}

        public Builder(Crossing original) {
            mAnnouncement = original.mAnnouncement;
            mSign = original.mSign;
            mOutputChannels = CollectionUtils.safeCopy(original.mOutputChannels);
        }


        @JsonProperty("announcement")
        public Builder announcement(String announcement) { mAnnouncement = announcement; return this; }

        @JsonProperty("sign")
        public Builder sign(Sign sign) { mSign = sign; return this; }

        @JsonProperty("outputChannels")
        public Builder outputChannels(List<OutputChannel> outputChannels) { mOutputChannels = outputChannels; return this; }

        public Crossing build() { return new Crossing(this); }
    }
}
