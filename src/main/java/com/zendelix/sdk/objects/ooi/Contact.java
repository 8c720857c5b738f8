/*
 * Immutable contact record of four nullable strings that Jackson deserializes through the nested
 * Builder. Each JSON key present is passed to the matching annotated setter, and build() then
 * copies all four values into final fields. No value is checked or normalized, so a key absent
 * from the JSON leaves its getter returning null.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = Contact.Builder.class)
public class Contact {

    private final String mEmail;
    private final String mPhone;
    private final String mCellPhone;
    private final String mHomepage;

    public String getEmail() { return mEmail; }
    public String getPhone() { return mPhone; }
    public String getCellPhone() { return mCellPhone; }
    public String getHomepage() { return mHomepage; }

    private Contact(Builder builder) {
        mEmail = builder.mEmail;
        mPhone = builder.mPhone;
        mCellPhone = builder.mCellPhone;
        mHomepage = builder.mHomepage;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mEmail;
        private String mPhone;
        private String mCellPhone;
        private String mHomepage;

        public Builder() {}

        /**
         * Copies all four fields, so newBuilder() can derive a changed Contact while the original
         * instance stays unchanged.
         */
        public Builder(Contact original) {
            mEmail = original.mEmail;
            mPhone = original.mPhone;
            mCellPhone = original.mCellPhone;
            mHomepage = original.mHomepage;
        }

        @JsonProperty("email") public Builder email(String email) { mEmail = email; return this; }
        @JsonProperty("phone") public Builder phone(String phone) { mPhone = phone; return this; }
        /**
         * The JSON key is camel case "cellPhone"; renaming the Java method is harmless as long as
         * this annotation value stays the same.
         */
        @JsonProperty("cellPhone") public Builder cellPhone(String cellPhone) { mCellPhone = cellPhone; return this; }
        @JsonProperty("homepage") public Builder homepage(String homepage) { mHomepage = homepage; return this; }

        public Contact build() { return new Contact(this); }
    }
}
