package com.zendelix.sdk.api;

import com.zendelix.sdk.utils.UriBuilder;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A query whose parameters become the query parameters of a GET request. Values are kept as
 * strings by name; sets are kept comma-joined.
 */
public abstract class GetQuery {

    private final Map<String, String> mParameters;

    protected GetQuery(GetQueryBuilder<?, ?> builder) {
        mParameters = new LinkedHashMap<>(builder.mParameters);
    }

    /**
     * The int value of a parameter, or -1 when it is not set.
     */
    protected int getIntValue(String name) {
        String value = mParameters.get(name);
        return value != null ? Integer.parseInt(value) : -1;
    }

    /** All parameters by name, in the order they were set. */
    protected Map<String, String> getParameters() {
        return java.util.Collections.unmodifiableMap(mParameters);
    }

    protected String getStringValue(String name) {
        return mParameters.get(name);
    }

    /**
     * The values of a set parameter, converted; values the converter maps to null are left out.
     */
    protected <T> Set<T> getTypedValuesSet(String name, Function<String, T> converter) {
        Set<T> values = new LinkedHashSet<>();
        String value = mParameters.get(name);
        if (value != null && !value.isEmpty()) {
            for (String token : value.split(",")) {
                T typed = converter.apply(token);
                if (typed != null) {
                    values.add(typed);
                }
            }
        }
        return values;
    }

    public UriBuilder appendAsParams(UriBuilder uriBuilder) {
        for (Map.Entry<String, String> entry : mParameters.entrySet()) {
            uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return uriBuilder;
    }

    public abstract GetQueryBuilder<?, ?> newBuilder();

    public abstract static class GetQueryBuilder<B extends GetQueryBuilder<B, Q>, Q extends GetQuery> {

        private final Map<String, String> mParameters;

        protected GetQueryBuilder() {
            mParameters = new LinkedHashMap<>();
        }

        protected GetQueryBuilder(Q query) {
            mParameters = new LinkedHashMap<>(((GetQuery) query).mParameters);
        }

        protected B set(String name, int value) {
            return set(name, Integer.toString(value));
        }

        /**
         * A null value removes the parameter.
         */
        protected B set(String name, String value) {
            if (value == null) {
                mParameters.remove(name);
            } else {
                mParameters.put(name, value);
            }
            return self();
        }

        protected <T> B set(String name, Set<T> values, UriBuilder.StringConverter<T> converter) {
            return set(name, values != null ? UriBuilder.joinTokens(",", values, converter) : null);
        }

        public abstract Q build();

        protected abstract B self();
    }
}
