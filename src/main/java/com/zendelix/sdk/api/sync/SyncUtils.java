package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.Map;

/**
 * Ids and timestamps of synced objects. An object of a repository carries its backend id as "id"
 * and its local id as "localId"; until the server knows it, both are the local id.
 */
public class SyncUtils {

    static final String LOCAL_ID_PREFIX = "oa:";

    /** Whether id was made on this device (see {@link SyncEngine#generateId}). */
    public static boolean isLocalId(String id) {
        return id != null && id.startsWith(LOCAL_ID_PREFIX);
    }

    /** The local id of an object, JSON or not; its id when it has none. */
    public static String getLocalId(Object object) {
        Object localId = field(object, "localId");
        return localId != null ? localId.toString() : getBackendId(object);
    }

    public static String getBackendId(Object object) {
        Object id = field(object, "id");
        return id != null ? id.toString() : null;
    }

    public static String getObjectBackendId(IdObject object) {
        return getBackendId(object);
    }

    /** Whether the object belongs to a repository of this device. */
    public static boolean isSyncable(Object object) {
        Object localId = field(object, "localId");
        return localId != null && isLocalId(localId.toString());
    }

    /** The change time an id entry of the server carries in its meta. */
    public static String getLastModifiedAt(Object object) {
        Object meta = field(object, "meta");
        Object timestamp = meta instanceof Map ? ((Map<?, ?>) meta).get("timestamp") : meta instanceof JsonNode ? ((JsonNode) meta).get("timestamp") : null;
        Object last = timestamp instanceof Map ? ((Map<?, ?>) timestamp).get("lastModifiedAt")
                : timestamp instanceof JsonNode ? ((JsonNode) timestamp).get("lastModifiedAt") : null;
        return last instanceof JsonNode ? ((JsonNode) last).asText(null) : last != null ? last.toString() : null;
    }

    public static String getMetaLastModifiedAt(Object object) {
        if (object instanceof OoiSnippet) {
            Meta meta = ((OoiSnippet) object).getMeta();
            return meta != null && meta.getTimestamp() != null ? meta.getTimestamp().getLastModifiedAt() : null;
        }
        return getLastModifiedAt(object);
    }

    /** The JSON the server is sent: without the local id. */
    public static ObjectNode asUploadJson(Object object) {
        ObjectNode json = new DbJson().asJson(object).deepCopy();
        json.remove("localId");
        return json;
    }

    static long millis(String timestamp) {
        return timestamp != null ? TimestampUtils.millisFromIso8601Timestamp(timestamp) : 0;
    }

    static ObjectNode withIds(ObjectNode json, String backendId, String localId) {
        if (json == null) return null;
        ObjectNode copy = json.deepCopy();
        copy.put("id", backendId);
        copy.put("localId", localId);
        return copy;
    }

    /** Sets meta.timestamp.lastModifiedAt (and createdAt, if missing) to timestamp. */
    static ObjectNode touched(ObjectNode json, String timestamp) {
        ObjectNode copy = json.deepCopy();
        ObjectNode times = copy.with("meta").with("timestamp");
        if (!times.hasNonNull("createdAt")) times.put("createdAt", timestamp);
        times.put("lastModifiedAt", timestamp);
        return copy;
    }

    private static Object field(Object object, String key) {
        if (object instanceof JsonNode) {
            JsonNode value = ((JsonNode) object).get(key);
            return value == null || value.isNull() ? null : value.isValueNode() ? value.asText() : value;
        }
        if (object instanceof IdObject) return ((IdObject) object).get(key);
        if (object instanceof OoiSnippet) return ((OoiSnippet) object).get(key);
        return object != null ? field(new DbJson().asJson(object), key) : null;
    }
}
