package com.zendelix.sdk.objects;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An object known by its id. JSON properties without a setter of their own (such as the local
 * "localId" of synced content) are kept and written back out as top-level fields.
 */
@JsonDeserialize(builder = IdObject.Builder.class)
public class IdObject implements Identifiable, Validatable {

    private final String mId;
    private final Map<String, Object> mAdditionalFields;

    @Override
    public String getId() { return mId; }

    /**
     * "id" gives the id; any other key the kept JSON property of that name, or null.
     */
    public Object get(String key) {
        return "id".equals(key) ? mId : getAdditionalFields().get(key);
    }

    @JsonAnyGetter
    protected Map<String, Object> getAdditionalFields() {
        return mAdditionalFields != null ? mAdditionalFields : Collections.<String, Object>emptyMap();
    }

    @Override
    public boolean isValid() { return mId != null && !mId.isEmpty(); }

    protected IdObject(BaseBuilder<?, ?> builder) {
        mId = builder.mId;
        mAdditionalFields = builder.mAdditionalFields != null && !builder.mAdditionalFields.isEmpty()
            ? new HashMap<>(builder.mAdditionalFields) : null;
    }

    public static BaseBuilder<?, ? extends IdObject> builder() { return new Builder(); }

    public BaseBuilder<?, ? extends IdObject> newBuilder() { return new Builder(this); }

    @SuppressWarnings("unchecked")
    public abstract static class BaseBuilder<T extends BaseBuilder<T, V>, V extends IdObject> {

        protected String mId;
        protected Map<String, Object> mAdditionalFields;

        protected BaseBuilder() {}

        protected BaseBuilder(IdObject original) {
            mId = original.mId;
            mAdditionalFields = original.mAdditionalFields != null ? new HashMap<>(original.mAdditionalFields) : null;
        }

        @JsonProperty("id")
        public T id(String id) { mId = id; return self(); }

        /**
         * Keeps a property without a setter of its own; null removes it.
         */
        @JsonAnySetter
        public T set(String key, Object value) {
            if (value == null) {
                if (mAdditionalFields != null) {
                    mAdditionalFields.remove(key);
                }
            }
            else {
                if (mAdditionalFields == null) {
                    mAdditionalFields = new HashMap<>();
                }
                mAdditionalFields.put(key, value);
            }
            return self();
        }

        public abstract V build();

        protected abstract T self();
    }

    public static final class Builder extends BaseBuilder<Builder, IdObject> {

        public Builder() {}

        public Builder(IdObject original) { super(original); }

        @Override
        public IdObject build() { return new IdObject(this); }

        @Override
        protected Builder self() { return this; }
    }
}
