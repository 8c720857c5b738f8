/*
 * Base for paged queries over one owner's content of one kind. A subclass builder fixes the type
 * parameter, organizationId or userId set the owner, and the constructor rejects a query without
 * an owner id. getParameters adds ownerType and ownerId to the GET parameters to form the JSON
 * value, and Builder.fromJson reads that map back, so a query survives serialization.
 * newBlockQuery copies the query through newBuilder, keeping the owner while count and startIndex
 * change.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.annotation.JsonValue;
import com.zendelix.sdk.api.GetQuery;
import com.zendelix.sdk.paging.IdBlockQuery;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The content of one owner (an organization or a user) of the kind the subclass names, a block at
 * a time.
 */
public abstract class ContentQuery extends GetQuery implements IdBlockQuery<ContentQuery> {

    public enum OwnerType {
        ORGANIZATION("organization"),
        USER("user");

        /**
         * Raw value written as ownerType in the JSON form and matched by fromJson.
         */
        public final String mRawValue;

        OwnerType(String rawValue) {
            mRawValue = rawValue;
        }
    }

    private final OwnerType mOwnerType;
    private final String mId;

    protected ContentQuery(Builder<?, ?> builder) {
        super(builder);
        mOwnerType = builder.mOwnerType;
        mId = builder.mId;
        // Checked after the fields are copied, so building without organizationId, userId or an
        // ownerId entry fails with IllegalArgumentException.
        if (mId == null) {
            throw new IllegalArgumentException("owner id cannot be null");
        }
    }

    public OwnerType getOwnerType() {
        return mOwnerType;
    }

    public String getId() {
        return mId;
    }

    /** Its JSON form: the parameters, the owner type and the owner id. */
    @JsonValue
    @Override
    protected Map<String, String> getParameters() {
        // Copies into a new LinkedHashMap and puts the owner entries after the base parameters,
        // e.g. type=tour, count=20, then ownerType=user and ownerId=7.
        Map<String, String> json = new LinkedHashMap<>(super.getParameters());
        json.put("ownerType", mOwnerType.mRawValue);
        json.put("ownerId", mId);
        return json;
    }

    @Override
    public int getCount() {
        return getIntValue("count");
    }

    @Override
    public abstract Builder<?, ?> newBuilder();

    /**
     * Subclasses override this with their own return type.
     */
    @Override
    public ContentQuery newBlockQuery(int count, int startIndex) {
        return newBuilder().count(count).startIndex(startIndex).build();
    }

    public abstract static class Builder<B extends Builder<B, Q>, Q extends ContentQuery> extends GetQueryBuilder<B, Q> {

        private OwnerType mOwnerType;
        private String mId;

        /** @param type the kind of content, sent as the type parameter */
        protected Builder(String type) {
            set("type", type);
        }

        /**
         * The owner is copied here since it lives in fields, not among the GET parameters.
         */
        protected Builder(Q query) {
            super(query);
            mOwnerType = query.getOwnerType();
            mId = query.getId();
        }

        /**
         * Setting the owner again replaces the earlier one; the last call of organizationId or
         * userId wins.
         */
        public B organizationId(String id) {
            mOwnerType = OwnerType.ORGANIZATION;
            mId = id;
            return self();
        }

        public B userId(String id) {
            mOwnerType = OwnerType.USER;
            mId = id;
            return self();
        }

        /** The query of a JSON form ({@link ContentQuery#getParameters()}). */
        protected Q fromJson(Map<String, String> json) {
            // ownerType and ownerId are kept out of the GET parameters because getParameters adds
            // them again; the order of entries does not matter.
            json.forEach((name, value) -> {
                if (name.equals("ownerType")) {
                    // Any value other than user, including an unknown one, becomes ORGANIZATION.
                    mOwnerType = value.equals(OwnerType.USER.mRawValue) ? OwnerType.USER : OwnerType.ORGANIZATION;
                } else if (name.equals("ownerId")) {
                    mId = value;
                } else {
                    set(name, value);
                }
            });
            // build runs the owner id check, so a map without ownerId throws.
            return build();
        }

        public B count(int count) {
            return set("count", count);
        }

        public B startIndex(int startIndex) {
            return set("startIndex", startIndex);
        }
    }
}
