package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;

@JsonDeserialize(builder = BuddyBeaconMessage.Builder.class)
public class BuddyBeaconMessage {

    private final ApiLocation mPoint;
    private final Double mSpeed;
    private final Integer mBatteryPercent;
    private final String mExpectNextDateTime;
    private final Long mSecondsAgo;
    private final Buddy mBuddy;

    public ApiLocation getPoint() { return mPoint; }
    public Double getSpeed() { return mSpeed; }
    public Integer getBatteryPercent() { return mBatteryPercent; }
    public String getExpectNextDateTime() { return mExpectNextDateTime; }
    public Long getSecondsAgo() { return mSecondsAgo; }
    public Buddy getBuddy() { return mBuddy; }

    private BuddyBeaconMessage(Builder builder) {
        mPoint = builder.mPoint;
        mSpeed = builder.mSpeed;
        mBatteryPercent = builder.mBatteryPercent;
        mExpectNextDateTime = builder.mExpectNextDateTime;
        mSecondsAgo = builder.mSecondsAgo;
        mBuddy = builder.mBuddy;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private ApiLocation mPoint;
        private Double mSpeed;
        private Integer mBatteryPercent;
        private String mExpectNextDateTime;
        private Long mSecondsAgo;
        private Buddy mBuddy;

        public Builder() {}

        public Builder(BuddyBeaconMessage original) {
            mPoint = original.mPoint;
            mSpeed = original.mSpeed;
            mBatteryPercent = original.mBatteryPercent;
            mExpectNextDateTime = original.mExpectNextDateTime;
            mSecondsAgo = original.mSecondsAgo;
            mBuddy = original.mBuddy;
        }


        @JsonProperty("point")
        public Builder point(ApiLocation point) { mPoint = point; return this; }

        @JsonProperty("speed")
        public Builder speed(Double speed) { mSpeed = speed; return this; }

        @JsonProperty("batteryPercent")
        public Builder batteryPercent(Integer batteryPercent) { mBatteryPercent = batteryPercent; return this; }

        @JsonProperty("expectNextDateTime")
        public Builder expectNextDateTime(String expectNextDateTime) { mExpectNextDateTime = expectNextDateTime; return this; }

        @JsonProperty("secondsAgo")
        public Builder secondsAgo(Long secondsAgo) { mSecondsAgo = secondsAgo; return this; }

        @JsonProperty("buddy")
        public Builder buddy(Buddy buddy) { mBuddy = buddy; return this; }

        public BuddyBeaconMessage build() { return new BuddyBeaconMessage(this); }
    }
}
