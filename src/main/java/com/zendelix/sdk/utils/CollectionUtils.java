package com.zendelix.sdk.utils;

import com.zendelix.sdk.objects.Identifiable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Small list helpers shared by the data objects and their callers.
 */
public class CollectionUtils {

    /**
     * A mutable copy, or null for null, so builders can keep adding to a copied list.
     */
    public static <T> List<T> safeCopy(Collection<? extends T> source) {
        return source != null ? new ArrayList<T>(source) : null;
    }

    /**
     * A mutable list holding the one value; null gives an empty list.
     */
    public static <T> List<T> wrap(T value) {
        List<T> list = new ArrayList<>();
        if (value != null) {
            list.add(value);
        }
        return list;
    }

    public static <T> Set<T> wrapInSet(T value) {
        Set<T> set = new LinkedHashSet<>();
        if (value != null) {
            set.add(value);
        }
        return set;
    }

    public static List<String> asIdList(Collection<? extends Identifiable> items) {
        List<String> ids = new ArrayList<>();
        if (items != null) {
            for (Identifiable item : items) {
                if (item != null) {
                    ids.add(item.getId());
                }
            }
        }
        return ids;
    }

    public static Set<String> asIdSet(Collection<? extends Identifiable> items) {
        return new LinkedHashSet<>(asIdList(items));
    }

    public static void removeNulls(Collection<?> collection) {
        if (collection != null) {
            collection.removeIf(item -> item == null);
        }
    }

    /**
     * Consecutive slices of at most size items each, in order.
     */
    public static <T> List<List<T>> splitBy(List<T> list, int size) {
        List<List<T>> slices = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            slices.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return slices;
    }
}
