/*
 * Immutable snapshot of one location report: where the device was, its speed and accuracy, its
 * battery level, when the report was sent and when the next is expected, and which buddy and
 * device sent it. Jackson fills it through the builder and fills the nested objects through their
 * own builders. newBuilder copies every field by reference for altered copies.
 */
package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.ApiLocation;

@JsonDeserialize(builder = BuddyBeaconMessage.Builder.class)
public class BuddyBeaconMessage {

    private final ApiLocation mPoint;
    /**
     * The numeric fields are boxed, so a value absent from the JSON stays null and can be told
     * apart from a reported zero; unboxing a null one throws.
     */
    private final Double mSpeed;
    private final Double mAccuracy;
    private final Integer mBatteryPercent;
    /**
     * Both timestamps are kept as the raw JSON strings, with no parsing or time-zone handling
     * here.
     */
    private final String mMessageDateTime;
    private final String mExpectNextDateTime;
    /**
     * Fixed when built, so it does not advance as time passes after the message is read.
     */
    private final Long mSecondsAgo;
    /**
     * The sender is deserialized through Buddy.Builder and so carries its id and any extra JSON
     * keys.
     */
    private final Buddy mBuddy;
    private final DeviceInfo mDeviceInfo;

    public ApiLocation getPoint() { return mPoint; }
    public Double getSpeed() { return mSpeed; }
    public Double getAccuracy() { return mAccuracy; }
    public Integer getBatteryPercent() { return mBatteryPercent; }
    public String getMessageDateTime() { return mMessageDateTime; }
    public String getExpectNextDateTime() { return mExpectNextDateTime; }
    public Long getSecondsAgo() { return mSecondsAgo; }
    public Buddy getBuddy() { return mBuddy; }
    public DeviceInfo getDeviceInfo() { return mDeviceInfo; }

    private BuddyBeaconMessage(Builder builder) {
        mPoint = builder.mPoint;
        mSpeed = builder.mSpeed;
        mAccuracy = builder.mAccuracy;
        mBatteryPercent = builder.mBatteryPercent;
        mMessageDateTime = builder.mMessageDateTime;
        mExpectNextDateTime = builder.mExpectNextDateTime;
        mSecondsAgo = builder.mSecondsAgo;
        mBuddy = builder.mBuddy;
        mDeviceInfo = builder.mDeviceInfo;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private ApiLocation mPoint;
        private Double mSpeed;
        private Double mAccuracy;
        private Integer mBatteryPercent;
        private String mMessageDateTime;
        private String mExpectNextDateTime;
        private Long mSecondsAgo;
        private Buddy mBuddy;
        private DeviceInfo mDeviceInfo;

        public Builder() {}

        /**
         * Copies references only, so the point, buddy and device info are shared between the
         * original and any message built from this builder.
         */
        public Builder(BuddyBeaconMessage original) {
            mPoint = original.mPoint;
            mSpeed = original.mSpeed;
            mAccuracy = original.mAccuracy;
            mBatteryPercent = original.mBatteryPercent;
            mMessageDateTime = original.mMessageDateTime;
            mExpectNextDateTime = original.mExpectNextDateTime;
            mSecondsAgo = original.mSecondsAgo;
            mBuddy = original.mBuddy;
            mDeviceInfo = original.mDeviceInfo;
        }

        @JsonProperty("point") public Builder point(ApiLocation point) { mPoint = point; return this; }
        @JsonProperty("speed") public Builder speed(Double speed) { mSpeed = speed; return this; }
        @JsonProperty("accuracy") public Builder accuracy(Double accuracy) { mAccuracy = accuracy; return this; }
        @JsonProperty("batteryPercent") public Builder batteryPercent(Integer batteryPercent) { mBatteryPercent = batteryPercent; return this; }
        @JsonProperty("messageDateTime") public Builder messageDateTime(String messageDateTime) { mMessageDateTime = messageDateTime; return this; }
        @JsonProperty("expectNextDateTime") public Builder expectNextDateTime(String expectNextDateTime) { mExpectNextDateTime = expectNextDateTime; return this; }
        @JsonProperty("secondsAgo") public Builder secondsAgo(Long secondsAgo) { mSecondsAgo = secondsAgo; return this; }
        @JsonProperty("buddy") public Builder buddy(Buddy buddy) { mBuddy = buddy; return this; }
        @JsonProperty("deviceInfo") public Builder deviceInfo(DeviceInfo deviceInfo) { mDeviceInfo = deviceInfo; return this; }

        public BuddyBeaconMessage build() { return new BuddyBeaconMessage(this); }
    }
}
