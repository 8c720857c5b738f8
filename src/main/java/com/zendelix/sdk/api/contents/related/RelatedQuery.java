/*
 * Holds an immutable related-content query: a required object id plus the type, sortBy, count and
 * startIndex parameters, which the GetQuery base stores and writes into request URLs. Queries are
 * made through Builder. A builder can start empty, from an existing query (this is how paging
 * makes block queries), or from a JSON map. Jackson writes a query as getParameters with the id
 * added, and fromJson reads it back by sending the "id" key to the builder's id and every other
 * key to set. Each enum maps constants to raw strings, and its from method returns null for a
 * value it does not know.
 */
package com.zendelix.sdk.api.contents.related;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.paging.IdBlockQuery;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RelatedQuery extends GetQuery implements IdBlockQuery<RelatedQuery> {

    public enum Type {

        ACCESSIBILITY_REPORTS("accessibilityReports"),
        CONDITIONS("conditions"),
        COMMENTS("comments"),
        REVIEWS("reviews"),
        QUESTIONS("questions"),
        COMMUNITY_IMAGES("communityImages"),
        TASKS("tasks"),
        CONTENT_ADS("contentAds");

        public final String mRawValue;

        Type(String rawValue) {
            this.mRawValue = rawValue;
        }

        /**
         * Matching is an exact, case-sensitive scan: "reviews" gives REVIEWS, while "Reviews" or
         * null gives null.
         */
        public static Type from(String value) {
            for (Type type : values()) {
                if (type.mRawValue.equals(value)) {
                    return type;
                }
            }

            return null;
        }

    }

    /**
     * Options for sorting the returned results.
     *
     */
    public enum SortBy {

        LAST_MODIFIED_AT("lastModifiedAt"),
        CREATED_AT("createdAt");

        public final String mRawValue;

        SortBy(String rawValue) {
            this.mRawValue = rawValue;
        }

        public static SortBy from(String rawValue) {
            for (SortBy sortBy : values()) {
                if (sortBy.mRawValue.equals(rawValue)) {
                    return sortBy;
                }
            }

            return null;
        }

    }

    public enum ParameterName {

        TYPE("type"),
        SORT_BY("sortBy"),
        COUNT("count"),
        START_INDEX("startIndex");

        public final String mRawValue;

        ParameterName(String rawValue) {
            this.mRawValue = rawValue;
        }

    }

    /**
     * OOI ID for which related values should be returned.
     *
     */
    public final String mId;

    /**
     * Constructs a new query object. The required parameter <code>id</code> specifies the OOI ID
     * for which related objects should be returned.
     *
     * @param builder The builder object.
     */
    private RelatedQuery(Builder builder) {
        super(builder);

        this.mId = builder.mId;

        // The id is the only required field. Building without calling id(...), or from JSON
        // without an "id" key, throws here.
        if (this.mId == null) {
            throw new IllegalArgumentException("id cannot be null");
        }
    }

    /** Its JSON form: the parameters and the id. */
    @JsonValue
    @Override
    protected Map<String, String> getParameters() {
        // The id is added to a new insertion-ordered map rather than to the base's map, so it
        // comes after the other parameters.
        Map<String, String> json = new LinkedHashMap<>(super.getParameters());
        json.put("id", mId);
        return json;
    }

    @JsonCreator
    static RelatedQuery fromJson(Map<String, String> json) {
        return new Builder().json(json).build();
    }

    @Override
    public int getCount() {
        return getIntValue(ParameterName.COUNT.mRawValue);
    }

    public int getStartIndex() {
        return getIntValue(ParameterName.START_INDEX.mRawValue);
    }

    public Set<Type> getTypes() {
        // Each stored raw string is turned back into a Type through Type.from.
        return getTypedValuesSet(ParameterName.TYPE.mRawValue, (value) -> Type.from(value));
    }

    public SortBy getSortBy() {
        // A raw value that matches no constant comes back as null.
        return SortBy.from(getStringValue(ParameterName.SORT_BY.mRawValue));
    }

    @Override
    public RelatedQuery newBlockQuery(int count, int startIndex) {
        // Every other parameter and the id are copied, and only count and startIndex change. For
        // example, a block of 20 at position 40 gives count=20 and startIndex=40.
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    @Override
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder extends GetQueryBuilder<Builder, RelatedQuery> {

        private String mId;

        public Builder() {
            // The id starts as null, so build() fails until id(...) is called.
            mId = null;
        }

        public Builder(RelatedQuery query) {
            super(query);

            mId = query.mId;
        }

        Builder json(Map<String, String> json) {
            // Keys are replayed as raw strings, which lets the output of getParameters round-trip
            // through fromJson.
            json.forEach((name, value) -> {
                if (name.equals("id")) {
                    mId = value;
                } else {
                    set(name, value);
                }
            });
            return this;
        }

        public Builder id(String id) {
            mId = id;
            return this;
        }

        public Builder count(int count) {
            return set(ParameterName.COUNT.mRawValue, count);
        }

        public Builder startIndex(int startIndex) {
            return set(ParameterName.START_INDEX.mRawValue, startIndex);
        }

        public Builder types(Type... types) {
            // The varargs are copied into a HashSet, which drops duplicates and order. A null
            // array is passed on as null.
            return types(types != null ? new HashSet<>(Arrays.asList(types)) : null);
        }

        public Builder types(Set<Type> types) {
            // Each type is stored as its raw value, so REVIEWS is stored as "reviews".
            return set(ParameterName.TYPE.mRawValue, types, new UriBuilder.StringConverter<RelatedQuery.Type>() {
                @Override
                public String asString(Type value) {
                    return value.mRawValue;
                }
            });
        }

        public Builder type(Type type) {
            // One type is wrapped in a one-element set, and null is passed on as null.
            return types(type != null ? CollectionUtils.wrapInSet(type) : null);
        }

        public Builder sortBy(SortBy sortBy) {
            // sortBy must not be null, because its raw value is read here.
            return set(ParameterName.SORT_BY.mRawValue, sortBy.mRawValue);
        }

        @Override
        public RelatedQuery build() {
            return new RelatedQuery(this);
        }

        @Override
        protected Builder self() {
            return this;
        }

    }

}
