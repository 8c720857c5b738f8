/*
 * Holds a postal address as four separate optional strings: street, zipcode, town and country.
 * Nothing is validated or normalised, and build stores each value as it was set, null included.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Address.Builder.class)
public class Address {

    private final String mStreet;
    /**
     * The zipcode is kept as a String, so leading zeros and letters in a JSON string value are
     * kept exactly.
     */
    private final String mZipcode;
    private final String mTown;
    private final String mCountry;

    public String getStreet() { return mStreet; }
    public String getZipcode() { return mZipcode; }
    public String getTown() { return mTown; }
    public String getCountry() { return mCountry; }

    private Address(Builder builder) {
        mStreet = builder.mStreet;
        mZipcode = builder.mZipcode;
        mTown = builder.mTown;
        mCountry = builder.mCountry;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mStreet;
        private String mZipcode;
        private String mTown;
        private String mCountry;

        public Builder() {}

        /**
         * newBuilder copies all four parts, so one part can be changed while the others stay the
         * same.
         */
        public Builder(Address original) {
            mStreet = original.mStreet;
            mZipcode = original.mZipcode;
            mTown = original.mTown;
            mCountry = original.mCountry;
        }

        @JsonProperty("street") public Builder street(String street) { mStreet = street; return this; }
        @JsonProperty("zipcode") public Builder zipcode(String zipcode) { mZipcode = zipcode; return this; }
        @JsonProperty("town") public Builder town(String town) { mTown = town; return this; }
        @JsonProperty("country") public Builder country(String country) { mCountry = country; return this; }

        public Address build() { return new Address(this); }
    }
}
