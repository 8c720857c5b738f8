package com.zendelix.sdk.api.sync.diff;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One change of a top-level field between the synced and the local JSON of an object.
 */
public class SyncPatch {

    public enum Op { ADD, REPLACE, REMOVE }

    public final Op op;
    public final String key;
    public final JsonNode value;

    public SyncPatch(Op op, String key, JsonNode value) {
        this.op = op;
        this.key = key;
        this.value = value;
    }

    /** The changes from base (null: nothing synced yet) to current, leaving out the ignored keys. */
    public static List<SyncPatch> diff(ObjectNode base, ObjectNode current, Set<String> ignored) {
        Set<String> keys = new LinkedHashSet<>();
        if (base != null) base.fieldNames().forEachRemaining(keys::add);
        if (current != null) current.fieldNames().forEachRemaining(keys::add);
        List<SyncPatch> patches = new ArrayList<>();
        for (String key : keys) {
            JsonNode before = base != null ? base.get(key) : null;
            JsonNode after = current != null ? current.get(key) : null;
            if (ignored.contains(key) || (before == null ? after == null : before.equals(after))) continue;
            patches.add(new SyncPatch(before == null ? Op.ADD : after == null ? Op.REMOVE : Op.REPLACE, key, after));
        }
        return patches;
    }

    @Override
    public String toString() {
        return op + " " + key;
    }
}
