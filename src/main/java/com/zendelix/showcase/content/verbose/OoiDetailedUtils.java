/*
 * Turns loosely typed relation fields of a detailed object, read by key through ooi.get, into
 * plain id lists. It also pulls a few values that may be absent: the booking link, the website,
 * the literature text and usable images. Every getter returns an empty list or null for missing or
 * wrongly shaped data instead of throwing, so callers can test the result for emptiness directly.
 */
package com.zendelix.showcase.content.verbose;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Organization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads the relations of a detailed object (stages, rest stops, related content, ...) that the
 * server sends as lists of ids or of objects with an "id".
 */
public final class OoiDetailedUtils {

    private OoiDetailedUtils() {
    }

    /**
     * Accepts lists that mix bare ids and maps with an "id" entry, and drops anything that is not
     * a non-empty string. For [{"id":"a"}, "b", 3, {"x":1}, ""] the result is ["a", "b"]. A
     * missing or non-list value gives Collections.emptyList(), which cannot be modified.
     */
    @NonNull
    private static List<String> ids(@NonNull OoiDetailed ooi, String key) {
        Object value = ooi.get(key);
        if (!(value instanceof List)) {
            return Collections.emptyList();
        }
        List<String> ids = new ArrayList<>();
        for (Object item : (List<?>) value) {
            Object id = item instanceof Map ? ((Map<?, ?>) item).get("id") : item;
            if (id instanceof String && !((String) id).isEmpty()) {
                ids.add((String) id);
            }
        }
        return ids;
    }

    /**
     * Returns null unless map really is a Map and its entry under key is a String, so a missing or
     * non-string field reads as absent.
     */
    @Nullable
    private static String text(@Nullable Object map, String key) {
        Object value = map instanceof Map ? ((Map<?, ?>) map).get(key) : null;
        return value instanceof String ? (String) value : null;
    }

    public static List<String> getTourRecommendations(OoiDetailed ooi) {
        return ids(ooi, "tourRecommendations");
    }

    public static List<String> getAccessTours(OoiDetailed ooi) {
        return ids(ooi, "accessTours");
    }

    public static List<String> getTransitTours(OoiDetailed ooi) {
        return ids(ooi, "transitTours");
    }

    public static List<String> getRestStops(OoiDetailed ooi) {
        return ids(ooi, "restStops");
    }

    public static List<String> getSkiLodgings(OoiDetailed ooi) {
        return ids(ooi, "skiLodgings");
    }

    public static List<String> getStages(OoiDetailed ooi) {
        return ids(ooi, "stages");
    }

    public static List<String> getPartOfTours(OoiDetailed ooi) {
        return ids(ooi, "partOfTours");
    }

    public static List<String> getRelatedOois(OoiDetailed ooi) {
        return ids(ooi, "relatedOois");
    }

    public static List<String> getAccessibilityReports(OoiDetailed ooi) {
        return ids(ooi, "accessibilityReports");
    }

    public static List<String> getLiteratureIds(OoiDetailed ooi) {
        return ids(ooi, "literature");
    }

    @Nullable
    public static String getLiteratureText(OoiDetailed ooi) {
        return ooi.getTexts() != null ? ooi.getTexts().getRecommendedLiterature() : null;
    }

    /**
     * The booking url and its provider's name, or null.
     */
    @Nullable
    public static Pair<String, String> getBookingLink(OoiDetailed ooi) {
        // A booking without a url string gives null even if a provider is set; with a url, the
        // provider half may still be null.
        Object booking = ooi.get("booking");
        String url = text(booking, "url");
        return url != null ? new Pair<>(url, text(booking, "provider")) : null;
    }

    /**
     * An organization's homepage, else the object's own website.
     */
    @Nullable
    public static String getWebsiteUrl(OoiDetailed ooi) {
        // An organization with a contact returns its homepage whether or not that is set. The
        // website field is read only for other objects or for an organization without a contact,
        // and only a String value counts.
        if (ooi.getType() == OoiType.ORGANIZATION && ((Organization) ooi).getContact() != null) {
            return ((Organization) ooi).getContact().getHomepage();
        }
        Object website = ooi.get("website");
        return website instanceof String ? (String) website : null;
    }

    /**
     * The images that can be shown (those with an id).
     */
    public static List<Image> getImages(OoiDetailed ooi) {
        // Always a new list, empty when the object has no images; null entries are skipped too.
        List<Image> images = new ArrayList<>();
        if (ooi.getImages() != null) {
            for (Image image : ooi.getImages()) {
                if (image != null && image.getId() != null) {
                    images.add(image);
                }
            }
        }
        return images;
    }
}
