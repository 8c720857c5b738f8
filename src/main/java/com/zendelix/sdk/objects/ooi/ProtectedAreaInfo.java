package com.zendelix.sdk.objects.ooi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Protected area related properties.
 */
@SuppressWarnings("ConstantConditions")
@JsonDeserialize(builder = ProtectedAreaInfo.Builder.class)
public class ProtectedAreaInfo {

    @Nullable
    private final List<Tag> mRules;

    /**
     * This is null when "categoryIUCN" is absent. The string is stored verbatim and is not matched
     * against any set of categories.
     */
    @Nullable
    private final String mCategoryIUCN;

    @Nullable
    public List<Tag> getRules() {
        return mRules;
    }

    @Nullable
    public String getCategoryIUCN() {
        return mCategoryIUCN;
    }

    /**
     * List handling differs by path. rules() stores the reference it is given, while building an
     * instance and reopening one with the copy constructor both go through
     * CollectionUtils.safeCopy.
     */
    private ProtectedAreaInfo(Builder builder) {
        mRules = CollectionUtils.safeCopy(builder.mRules);
        mCategoryIUCN = builder.mCategoryIUCN;
    }

    /**
     * Unlike the sibling classes, this type has no static builder() or newBuilder(). Instances
     * come only from the public constructors here, and Jackson uses the no-argument one.
     */
    public static final class Builder {

        @Nullable
        private List<Tag> mRules;

        @Nullable
        private String mCategoryIUCN;

        public Builder() {}

        public Builder(ProtectedAreaInfo info) {
            mRules = CollectionUtils.safeCopy(info.mRules);
            mCategoryIUCN = info.mCategoryIUCN;
        }

        /**
         * The rules for a nature reserve.
         *
         * @param rules A list of {@link Tag}s
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("rules")
        @NonNull
        public Builder rules(@Nullable List<Tag> rules) {
            // Null is accepted and clears any list taken over by the copy constructor.
            mRules = rules;
            return this;
        }

        /**
         * Sets the IUCN category.
         *
         * @param categoryIUCN The IUCN category.
         * @return This {@code Builder} object to allow for chaining of calls to builder methods.
         */
        @JsonProperty("categoryIUCN")
        @NonNull
        public Builder categoryIUCN(@Nullable String categoryIUCN) {
            mCategoryIUCN = categoryIUCN;
            return this;
        }

        /**
         * Returns a {@code ProtectedAreaInfo} built from the parameters previously set.
         *
         * @return A {@code ProtectedAreaInfo} built from the parameters previously set.
         */
        @NonNull
        public ProtectedAreaInfo build() {
            return new ProtectedAreaInfo(this);
        }
    }
}
