package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Contact.Builder.class)
public class Contact {

    private final String mEmail;
    private final String mPhone;

    public String getEmail() { return mEmail; }
    public String getPhone() { return mPhone; }

    private Contact(Builder builder) {
        mEmail = builder.mEmail;
        mPhone = builder.mPhone;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mEmail;
        private String mPhone;

        public Builder() {}

        public Builder(Contact original) {
            mEmail = original.mEmail;
            mPhone = original.mPhone;
        }


        @JsonProperty("email")
        public Builder email(String email) { mEmail = email; return this; }

        @JsonProperty("phone")
        public Builder phone(String phone) { mPhone = phone; return this; }

        public Contact build() { return new Contact(this); }
    }
}
