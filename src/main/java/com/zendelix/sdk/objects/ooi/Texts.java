package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Default and language-specific texts. The actual properties are
 * object-specific.
 */
@SuppressWarnings("ConstantConditions")
@JsonDeserialize(builder = Texts.Builder.class)
public class Texts {

    /**
     * Every text is an optional String, and a key missing from the JSON leaves its field null.
     * Values are stored verbatim, so line breaks ("\n") and any other content in the source reach
     * callers unchanged.
     */
    @Nullable
    private final String mShort;

    @Nullable
    private final String mLong;

    @Nullable
    private final String mDirections;

    @Nullable
    private final String mPublicTransit;

    @Nullable
    private final String mGettingThere;

    @Nullable
    private final String mParking;

    @Nullable
    private final String mStartingPoint;

    @Nullable
    private final String mSafetyGuidelines;

    @Nullable
    private final String mEquipment;

    @Nullable
    private final String mTip;

    @Nullable
    private final String mAdditionalInformation;

    @Nullable
    private final String mDestination;

    @Nullable
    private final String mGroundDescription;

    @Nullable
    private final String mCrestDescription;

    @Nullable
    private final String mBusinessHours;

    @Nullable
    private final String mNordicText;

    @Nullable
    private final String mSkiText;

    @Nullable
    private final String mRecommendedMaps;

    @Nullable
    private final String mRecommendedLiterature;

    @Nullable
    private final String mAboutMe;

    @Nullable
    private final String mKeyDesc;

    @Nullable
    private final String mSeminarDesc;

    @Nullable
    private final String mWinterRoomDesc;

    @Nullable
    private final String mFee;

    @Nullable
    private final String mWelcomeText;

    @Nullable
    private final String mLocationDescription;

    @Nullable
    private final String mPricing;

    @Nullable
    private final String mTerms;

    @Nullable
    private final String mServices;

    @Nullable
    private final String mMenuTitle;

    @Nullable
    private final String mWeatherDescription;

    @Nullable
    private final String mRiskDescription;

    @Nullable
    private final String mHeadline;

    @Nullable
    private final String mAvalancheDanger;

    @Nullable
    private final String mHighlights;

    @Nullable
    private final String mSnowpackStructure;

    @Nullable
    private final String mTrend;

    /**
     * This returns the text read from the "short" key.
     */
    @Nullable
    public String getShort() {
        return mShort;
    }

    /**
     * This returns the text read from the "long" key.
     */
    @Nullable
    public String getLong() {
        return mLong;
    }

    @Nullable
    public String getDirections() {
        return mDirections;
    }

    @Nullable
    public String getPublicTransit() {
        return mPublicTransit;
    }

    @Nullable
    public String getGettingThere() {
        return mGettingThere;
    }

    @Nullable
    public String getParking() {
        return mParking;
    }

    @Nullable
    public String getStartingPoint() {
        return mStartingPoint;
    }

    @Nullable
    public String getSafetyGuidelines() {
        return mSafetyGuidelines;
    }

    @Nullable
    public String getEquipment() {
        return mEquipment;
    }

    @Nullable
    public String getTip() {
        return mTip;
    }

    @Nullable
    public String getAdditionalInformation() {
        return mAdditionalInformation;
    }

    @Nullable
    public String getDestination() {
        return mDestination;
    }

    @Nullable
    public String getGroundDescription() {
        return mGroundDescription;
    }

    @Nullable
    public String getCrestDescription() {
        return mCrestDescription;
    }

    @Nullable
    public String getBusinessHours() {
        return mBusinessHours;
    }

    @Nullable
    public String getNordicText() {
        return mNordicText;
    }

    @Nullable
    public String getSkiText() {
        return mSkiText;
    }

    @Nullable
    public String getRecommendedMaps() {
        return mRecommendedMaps;
    }

    @Nullable
    public String getRecommendedLiterature() {
        return mRecommendedLiterature;
    }

    @Nullable
    public String getAboutMe() {
        return mAboutMe;
    }

    @Nullable
    public String getKeyDesc() {
        return mKeyDesc;
    }

    @Nullable
    public String getSeminarDesc() {
        return mSeminarDesc;
    }

    @Nullable
    public String getWinterRoomDesc() {
        return mWinterRoomDesc;
    }

    @Nullable
    public String getFee() {
        return mFee;
    }

    @Nullable
    public String getWelcomeText() {
        return mWelcomeText;
    }

    @Nullable
    public String getLocationDescription() {
        return mLocationDescription;
    }

    @Nullable
    public String getPricing() {
        return mPricing;
    }

    @Nullable
    public String getTerms() {
        return mTerms;
    }

    @Nullable
    public String getServices() {
        return mServices;
    }

    @Nullable
    public String getMenuTitle() {
        return mMenuTitle;
    }

    @Nullable
    public String getWeatherDescription() {
        return mWeatherDescription;
    }

    @Nullable
    public String getRiskDescription() {
        return mRiskDescription;
    }

    @Nullable
    public String getHeadline() {
        return mHeadline;
    }

    @Nullable
    public String getAvalancheDanger() {
        return mAvalancheDanger;
    }

    @Nullable
    public String getHighlights() {
        return mHighlights;
    }

    @Nullable
    public String getSnowpackStructure() {
        return mSnowpackStructure;
    }

    @Nullable
    public String getTrend() {
        return mTrend;
    }

    private Texts(Builder builder) {
        mShort = builder.mShort;
        mLong = builder.mLong;
        mDirections = builder.mDirections;
        mPublicTransit = builder.mPublicTransit;
        mGettingThere = builder.mGettingThere;
        mParking = builder.mParking;
        mStartingPoint = builder.mStartingPoint;
        mSafetyGuidelines = builder.mSafetyGuidelines;
        mEquipment = builder.mEquipment;
        mTip = builder.mTip;
        mAdditionalInformation = builder.mAdditionalInformation;
        mDestination = builder.mDestination;
        mGroundDescription = builder.mGroundDescription;
        mCrestDescription = builder.mCrestDescription;
        mBusinessHours = builder.mBusinessHours;
        mNordicText = builder.mNordicText;
        mSkiText = builder.mSkiText;
        mRecommendedMaps = builder.mRecommendedMaps;
        mRecommendedLiterature = builder.mRecommendedLiterature;
        mAboutMe = builder.mAboutMe;
        mKeyDesc = builder.mKeyDesc;
        mSeminarDesc = builder.mSeminarDesc;
        mWinterRoomDesc = builder.mWinterRoomDesc;
        mFee = builder.mFee;
        mWelcomeText = builder.mWelcomeText;
        mLocationDescription = builder.mLocationDescription;
        mPricing = builder.mPricing;
        mTerms = builder.mTerms;
        mServices = builder.mServices;
        mMenuTitle = builder.mMenuTitle;
        mWeatherDescription = builder.mWeatherDescription;
        mRiskDescription = builder.mRiskDescription;
        mHeadline = builder.mHeadline;
        mAvalancheDanger = builder.mAvalancheDanger;
        mHighlights = builder.mHighlights;
        mSnowpackStructure = builder.mSnowpackStructure;
        mTrend = builder.mTrend;
    }

    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static final class Builder {

        @Nullable
        private String mShort;

        @Nullable
        private String mLong;

        @Nullable
        private String mDirections;

        @Nullable
        private String mPublicTransit;

        @Nullable
        private String mGettingThere;

        @Nullable
        private String mParking;

        @Nullable
        private String mStartingPoint;

        @Nullable
        private String mSafetyGuidelines;

        @Nullable
        private String mEquipment;

        @Nullable
        private String mTip;

        @Nullable
        private String mAdditionalInformation;

        @Nullable
        private String mDestination;

        @Nullable
        private String mGroundDescription;

        @Nullable
        private String mCrestDescription;

        @Nullable
        private String mBusinessHours;

        @Nullable
        private String mNordicText;

        @Nullable
        private String mSkiText;

        @Nullable
        private String mRecommendedMaps;

        @Nullable
        private String mRecommendedLiterature;

        @Nullable
        private String mAboutMe;

        @Nullable
        private String mKeyDesc;

        @Nullable
        private String mSeminarDesc;

        @Nullable
        private String mWinterRoomDesc;

        @Nullable
        private String mFee;

        @Nullable
        private String mWelcomeText;

        @Nullable
        private String mLocationDescription;

        @Nullable
        private String mPricing;

        @Nullable
        private String mTerms;

        @Nullable
        private String mServices;

        @Nullable
        private String mMenuTitle;

        @Nullable
        private String mWeatherDescription;

        @Nullable
        private String mRiskDescription;

        @Nullable
        private String mHeadline;

        @Nullable
        private String mAvalancheDanger;

        @Nullable
        private String mHighlights;

        @Nullable
        private String mSnowpackStructure;

        /**
         * Every builder field starts as null, so build() on a fresh builder yields a Texts whose
         * getters all return null.
         */
        @Nullable
        private String mTrend;

        /**
         * Short description.
         *
         * @param shortText The short description.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("short")
        @NonNull
        public Builder shortText(@Nullable String shortText) {
            // "short" is a Java keyword, so the setter is named shortText while the JSON key stays
            // "short".
            mShort = shortText;
            return this;
        }

        /**
         * Long description.
         *
         * @param longText The long description.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("long")
        @NonNull
        public Builder longText(@Nullable String longText) {
            // "long" is a Java keyword, so the setter is named longText while the JSON key stays
            // "long".
            mLong = longText;
            return this;
        }

        /**
         * Driving instructions. The text may contain line breaks (<code>\n</code>).
         *
         * @param directions The driving instructions.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("directions")
        @NonNull
        public Builder directions(@Nullable String directions) {
            // The text is stored as given. Line breaks are neither normalized nor stripped at this
            // point, and the same holds for every other setter.
            mDirections = directions;
            return this;
        }

        /**
         * Public transit connections. The text may contain line breaks (<code>\n</code>).
         *
         * @param publicTransit The public transit connections.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("publicTransit")
        @NonNull
        public Builder publicTransit(@Nullable String publicTransit) {
            mPublicTransit = publicTransit;
            return this;
        }

        /**
         * Getting there instructions.
         *
         * @param gettingThere The getting there instructions.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("gettingThere")
        @NonNull
        public Builder gettingThere(@Nullable String gettingThere) {
            mGettingThere = gettingThere;
            return this;
        }

        /**
         * Parking instructions.
         *
         * @param parking The parking instructions.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("parking")
        @NonNull
        public Builder parking(@Nullable String parking) {
            mParking = parking;
            return this;
        }

        /**
         * Starting point. The text may contain line breaks (<code>\n</code>).
         *
         * @param startingPoint The starting point.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("startingPoint")
        @NonNull
        public Builder startingPoint(@Nullable String startingPoint) {
            mStartingPoint = startingPoint;
            return this;
        }

        /**
         * Safety guidelines.
         *
         * @param safetyGuidelines The safety guidelines.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("safetyGuidelines")
        @NonNull
        public Builder safetyGuidelines(@Nullable String safetyGuidelines) {
            mSafetyGuidelines = safetyGuidelines;
            return this;
        }

        /**
         * Recommended equipment. The text may contain line breaks (<code>\n</code>).
         *
         * @param equipment The recommended equipment.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("equipment")
        @NonNull
        public Builder equipment(@Nullable String equipment) {
            mEquipment = equipment;
            return this;
        }

        /**
         * Tips. The text may contain line breaks (<code>\n</code>).
         *
         * @param tip The tip.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("tip")
        @NonNull
        public Builder tip(@Nullable String tip) {
            mTip = tip;
            return this;
        }

        /**
         * Additional information.
         *
         * @param additionalInformation The additional information.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("additionalInformation")
        @NonNull
        public Builder additionalInformation(@Nullable String additionalInformation) {
            mAdditionalInformation = additionalInformation;
            return this;
        }

        /**
         * The destination of the trip is a part of.
         *
         * @param destination The destination of the trip is a part of.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("destination")
        @NonNull
        public Builder destination(@Nullable String destination) {
            mDestination = destination;
            return this;
        }

        /**
         * The ground description of mountains.
         *
         * @param groundDescription The ground description.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("groundDescription")
        @NonNull
        public Builder groundDescription(@Nullable String groundDescription) {
            mGroundDescription = groundDescription;
            return this;
        }

        /**
         * The crest description of mountains.
         *
         * @param crestDescription The crest description.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("crestDescription")
        @NonNull
        public Builder crestDescription(@Nullable String crestDescription) {
            mCrestDescription = crestDescription;
            return this;
        }

        /**
         * The business hours.
         *
         * @param businessHours The business hours.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("businessHours")
        @NonNull
        public Builder businessHours(@Nullable String businessHours) {
            mBusinessHours = businessHours;
            return this;
        }

        /**
         * The nordic text.
         *
         * @param nordicText The nordic text.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("nordicText")
        @NonNull
        public Builder nordicText(@Nullable String nordicText) {
            mNordicText = nordicText;
            return this;
        }

        /**
         * The ski text.
         *
         * @param skiText The ski text.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("skiText")
        @NonNull
        public Builder skiText(@Nullable String skiText) {
            mSkiText = skiText;
            return this;
        }

        /**
         * Short recommended maps description. The text may contain line breaks
         * (<code>\n</code>).
         *
         * @param recommendedMaps The recommended maps list.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("recommendedMaps")
        @NonNull
        public Builder recommendedMaps(@Nullable String recommendedMaps) {
            mRecommendedMaps = recommendedMaps;
            return this;
        }

        /**
         * Short recommended literature. The text may contain line breaks
         * (<code>\n</code>).
         *
         * @param recommendedLiterature The recommended literature list.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("recommendedLiterature")
        @NonNull
        public Builder recommendedLiterature(@Nullable String recommendedLiterature) {
            mRecommendedLiterature = recommendedLiterature;
            return this;
        }

        /**
         * Short about me.
         *
         * @param aboutMe The about me list.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("aboutMe")
        @NonNull
        public Builder aboutMe(@Nullable String aboutMe) {
            mAboutMe = aboutMe;
            return this;
        }

        /**
         * Short description of the key system.
         *
         * @param keyDesc The key description.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("keyDesc")
        @NonNull
        public Builder keyDesc(@Nullable String keyDesc) {
            mKeyDesc = keyDesc;
            return this;
        }

        /**
         * Short description of the seminar.
         *
         * @param seminarDesc The seminar description.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("seminarDesc")
        @NonNull
        public Builder seminarDesc(@Nullable String seminarDesc) {
            mSeminarDesc = seminarDesc;
            return this;
        }

        /**
         * Short description of the winter room.
         *
         * @param winterRoomDesc The winter room description.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("winterRoomDesc")
        @NonNull
        public Builder winterRoomDesc(@Nullable String winterRoomDesc) {
            mWinterRoomDesc = winterRoomDesc;
            return this;
        }

        /**
         * Short text description of the fee that is charged.
         *
         * @param fee The fee.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("fee")
        @NonNull
        public Builder fee(@Nullable String fee) {
            mFee = fee;
            return this;
        }

        /**
         * Short welcome text.
         *
         * @param welcomeText The welcome text.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("welcomeText")
        @NonNull
        public Builder welcomeText(@Nullable String welcomeText) {
            mWelcomeText = welcomeText;
            return this;
        }

        /**
         * Short location description.
         *
         * @param locationDescription The location description.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("locationDescription")
        @NonNull
        public Builder locationDescription(@Nullable String locationDescription) {
            mLocationDescription = locationDescription;
            return this;
        }

        /**
         * Short pricing descript. The text may contain line breaks
         * (<code>\n</code>).
         *
         * @param pricing The pricing description.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("pricing")
        @NonNull
        public Builder pricing(@Nullable String pricing) {
            mPricing = pricing;
            return this;
        }

        /**
         * Short term description. The text may contain line breaks
         * (<code>\n</code>).
         *
         * @param terms The term description.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("terms")
        @NonNull
        public Builder terms(@Nullable String terms) {
            mTerms = terms;
            return this;
        }

        /**
         * Short service description. The text may contain line breaks (
         * <code>\n</code>).
         *
         * @param services The services description.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("services")
        @NonNull
        public Builder services(@Nullable String services) {
            mServices = services;
            return this;
        }

        /**
         * Short menu description.
         *
         * @param menuTitle The menu description.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("menuTitle")
        @NonNull
        public Builder menuTitle(@Nullable String menuTitle) {
            mMenuTitle = menuTitle;
            return this;
        }

        /**
         * Weather description.
         *
         * @param weatherDescription The weather description.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("weatherDescription")
        @NonNull
        public Builder weatherDescription(@Nullable String weatherDescription) {
            mWeatherDescription = weatherDescription;
            return this;
        }

        /**
         * Risk description.
         *
         * @param riskDescription The risk description.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("riskDescription")
        @NonNull
        public Builder riskDescription(@Nullable String riskDescription) {
            mRiskDescription = riskDescription;
            return this;
        }

        /**
         * Headline text.
         *
         * @param headline The headline text.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("headline")
        @NonNull
        public Builder headline(@Nullable String headline) {
            mHeadline = headline;
            return this;
        }

        /**
         * Avalanche danger.
         *
         * @param avalancheDanger The avalanche danger.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("avalancheDanger")
        @NonNull
        public Builder avalancheDanger(@Nullable String avalancheDanger) {
            mAvalancheDanger = avalancheDanger;
            return this;
        }

        /**
         * Highlights.
         *
         * @param highlights The highlights.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("highlights")
        @NonNull
        public Builder highlights(@Nullable String highlights) {
            mHighlights = highlights;
            return this;
        }

        /**
         * Snowpack structure.
         *
         * @param snowpackStructure The snowpack structure.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("snowpackStructure")
        @NonNull
        public Builder snowpackStructure(@Nullable String snowpackStructure) {
            mSnowpackStructure = snowpackStructure;
            return this;
        }

        /**
         * Trend.
         *
         * @param trend The trend.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("trend")
        @NonNull
        public Builder trend(@Nullable String trend) {
            mTrend = trend;
            return this;
        }

        /**
         * Jackson needs this public no-argument constructor. It is declared after the setters
         * here, which has no effect on behaviour.
         */
        public Builder() {}

        /**
         * This must mirror the private constructor field for field. Setters called afterwards
         * override single texts, and passing null clears one.
         */
        public Builder(Texts texts) {
            mShort = texts.mShort;
            mLong = texts.mLong;
            mDirections = texts.mDirections;
            mPublicTransit = texts.mPublicTransit;
            mGettingThere = texts.mGettingThere;
            mParking = texts.mParking;
            mStartingPoint = texts.mStartingPoint;
            mSafetyGuidelines = texts.mSafetyGuidelines;
            mEquipment = texts.mEquipment;
            mTip = texts.mTip;
            mAdditionalInformation = texts.mAdditionalInformation;
            mDestination = texts.mDestination;
            mGroundDescription = texts.mGroundDescription;
            mCrestDescription = texts.mCrestDescription;
            mBusinessHours = texts.mBusinessHours;
            mNordicText = texts.mNordicText;
            mSkiText = texts.mSkiText;
            mRecommendedMaps = texts.mRecommendedMaps;
            mRecommendedLiterature = texts.mRecommendedLiterature;
            mAboutMe = texts.mAboutMe;
            mKeyDesc = texts.mKeyDesc;
            mSeminarDesc = texts.mSeminarDesc;
            mWinterRoomDesc = texts.mWinterRoomDesc;
            mFee = texts.mFee;
            mWelcomeText = texts.mWelcomeText;
            mLocationDescription = texts.mLocationDescription;
            mPricing = texts.mPricing;
            mTerms = texts.mTerms;
            mServices = texts.mServices;
            mMenuTitle = texts.mMenuTitle;
            mWeatherDescription = texts.mWeatherDescription;
            mRiskDescription = texts.mRiskDescription;
            mHeadline = texts.mHeadline;
            mAvalancheDanger = texts.mAvalancheDanger;
            mHighlights = texts.mHighlights;
            mSnowpackStructure = texts.mSnowpackStructure;
            mTrend = texts.mTrend;
        }

        /**
         * Returns a {@code Texts} built from the parameters previously set.
         *
         * @return A {@code Texts} built from the parameters previously set.
         */
        @NonNull
        public Texts build() {
            // No text is required, and nothing is validated or trimmed before the instance is
            // created.
            return new Texts(this);
        }
    }
}
