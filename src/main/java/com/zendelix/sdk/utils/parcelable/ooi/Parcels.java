/*
 * Every write helper has a read partner that consumes exactly the values it produced, and each
 * encodes null in a way its partner turns back into null: a null string for enums and JSON, a
 * count of -1 for enum collections, and writeValue's null tag for Integers.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Small parcel helpers for the wrappers: enums by name, nullable Integers, and nested data objects
 * as their JSON form.
 */
final class Parcels {

    /**
     * One mapper is shared by all calls; with unknown properties ignored, JSON carrying extra
     * fields still maps onto the target class.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private Parcels() {}

    static void writeEnum(Parcel out, Enum<?> value) {
        out.writeString(value != null ? value.name() : null);
    }

    static <E extends Enum<E>> E readEnum(Parcel in, Class<E> type) {
        String name = in.readString();
        // Enum.valueOf throws IllegalArgumentException if the stored name has no matching constant
        // in type.
        return name != null ? Enum.valueOf(type, name) : null;
    }

    static void writeEnums(Parcel out, Collection<? extends Enum<?>> values) {
        out.writeInt(values != null ? values.size() : -1);
        if (values != null) {
            for (Enum<?> value : values) {
                writeEnum(out, value);
            }
        }
    }

    static <E extends Enum<E>> Set<E> readEnumSet(Parcel in, Class<E> type) {
        int size = in.readInt();
        // Example: a count of 3 with names A, B, A yields the set {A, B}; a count of -1 yields
        // null and the loop never runs.
        Set<E> values = size >= 0 ? new LinkedHashSet<E>() : null;
        for (int i = 0; i < size; i++) {
            values.add(readEnum(in, type));
        }
        return values;
    }

    static void writeInteger(Parcel out, Integer value) {
        out.writeValue(value);
    }

    static Integer readInteger(Parcel in) {
        return (Integer) in.readValue(Integer.class.getClassLoader());
    }

    static void writeJson(Parcel out, Object value) {
        try {
            out.writeString(value != null ? MAPPER.writeValueAsString(value) : null);
        } catch (JsonProcessingException e) {
            // Jackson's checked exception is rethrown unchecked so callers need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    static <T> T readJson(Parcel in, Class<T> type) {
        String json = in.readString();
        try {
            return json != null ? MAPPER.readValue(json, type) : null;
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static <T> List<T> readJsonList(Parcel in, Class<T> type) {
        String json = in.readString();
        try {
            // The collection type is built at runtime because a class literal for List of T cannot
            // be written for a generic T.
            return json != null ? MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(ArrayList.class, type)) : null;
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
