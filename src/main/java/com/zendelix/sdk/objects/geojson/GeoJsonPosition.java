/*
 * Jackson reader and writer for a single GeoJSON position, used by Point for its coordinates and
 * by LineString for each list element. Writing emits longitude, then latitude, then altitude only
 * if one is set; reading requires an array of at least two elements and turns a missing or
 * non-numeric third element into NaN.
 */
package com.zendelix.sdk.objects.geojson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.zendelix.sdk.objects.ApiLocation;

import java.io.IOException;

/**
 * Reads and writes an ApiLocation as a GeoJSON position [longitude, latitude(, altitude)].
 */
final class GeoJsonPosition {

    private GeoJsonPosition() {}

    /**
     * Writes [longitude, latitude] or [longitude, latitude, altitude]: an ApiLocation without
     * altitude yields a two-element array.
     */
    static final class Serializer extends JsonSerializer<ApiLocation> {
        @Override
        public void serialize(ApiLocation value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeStartArray();
            gen.writeNumber(value.getLongitude());
            gen.writeNumber(value.getLatitude());
            if (value.hasAltitude()) {
                gen.writeNumber(value.getAltitude());
            }
            gen.writeEndArray();
        }
    }

    static final class Deserializer extends JsonDeserializer<ApiLocation> {
        @Override
        public ApiLocation deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.readValueAsTree();
            // Anything but an array with at least two elements, such as a bare number or [11.2],
            // fails as a mapping error.
            if (!node.isArray() || node.size() < 2) {
                throw JsonMappingException.from(p, "GeoJSON position expected");
            }
            // Element 1, the latitude in a GeoJSON position, is passed first and element 0 second;
            // [11.2, 47.1] gives altitude NaN, as does a non-numeric third element.
            return new ApiLocation(node.get(1).asDouble(), node.get(0).asDouble(),
                node.size() > 2 && node.get(2).isNumber() ? node.get(2).asDouble() : Double.NaN);
        }
    }
}
