package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

/**
 * Objects as the local stores keep them: JSON without null fields.
 */
public class DbJson {

    private static final ObjectMapper MAPPER = ObjectMappers.getSharedMapper().copy()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public ObjectNode asJson(Object object) {
        return object instanceof ObjectNode ? (ObjectNode) object : object == null ? null : (ObjectNode) MAPPER.valueToTree(object);
    }

    /** The snippet form of a detailed object; other objects as they are. */
    public ObjectNode asSnippetJson(Object object) {
        return asJson(object instanceof OoiDetailed ? ((OoiDetailed) object).asSnippet() : object);
    }

    public <T> T fromJson(ObjectNode json, Class<T> type) {
        return fromJson(json, type, false);
    }

    /** Null when the JSON does not read as type (or, validating, as a valid one). */
    public <T> T fromJson(ObjectNode json, Class<T> type, boolean validating) {
        if (json == null) return null;
        try {
            return (validating ? ObjectMappers.getSharedValidatingMapper() : MAPPER).treeToValue(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    public static ObjectNode parse(String json) {
        try {
            JsonNode node = json != null ? MAPPER.readTree(json) : null;
            return node instanceof ObjectNode ? (ObjectNode) node : null;
        } catch (Exception e) {
            return null;
        }
    }
}
