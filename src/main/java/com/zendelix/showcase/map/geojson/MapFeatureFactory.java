/*
 * Works out the area a map should show for an object. boundingBoxOf uses the box of an
 * OtherSnippet, Tour or Track when it is valid, and otherwise builds a box padded by POINT_PADDING
 * around the object's point. The list form gathers the south-west and north-east corners of each
 * snippet's box and builds one box through them. Every method returns null when it finds no
 * location.
 */
package com.zendelix.showcase.map.geojson;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.search.Suggestion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map area that shows an object: its own bounding box where it has one, else a box of
 * {@link #POINT_PADDING} metres around its point.
 */
public final class MapFeatureFactory {

    static final double POINT_PADDING = 500;

    private MapFeatureFactory() {
    }

    @Nullable
    public static BoundingBox create(@NonNull OoiSnippet snippet) {
        return boundingBoxOf(snippet);
    }

    @Nullable
    public static BoundingBox create(@NonNull Suggestion suggestion) {
        // A suggestion without a point gives null.
        return aroundPoints(Collections.singletonList(suggestion.getPoint()));
    }

    @Nullable
    public static BoundingBox getBoundingBox(@NonNull Tour tour) {
        // An invalid tour box falls through to boundingBoxOf, which ends at the padded box around
        // the tour's point.
        return tour.getBbox() != null && tour.getBbox().isValid() ? tour.getBbox() : boundingBoxOf((OoiSnippet) tour);
    }

    @Nullable
    public static BoundingBox boundingBoxOf(@NonNull OoiSnippet snippet) {
        // Only these three types carry a box; every other snippet goes straight to its point.
        BoundingBox bbox = snippet instanceof OtherSnippet ? ((OtherSnippet) snippet).getBbox()
                : snippet instanceof Tour ? ((Tour) snippet).getBbox()
                : snippet instanceof Track ? ((Track) snippet).getBbox() : null;
        if (bbox != null && bbox.isValid()) {
            return bbox;
        }
        return aroundPoints(Collections.singletonList(snippet.getPoint()));
    }

    /**
     * The box around all given snippets' areas; null when none has a location.
     */
    @Nullable
    public static BoundingBox boundingBoxOf(@NonNull List<? extends OoiSnippet> snippets) {
        // Each located snippet adds two corners; snippets without a location add none.
        List<ApiLocation> corners = new ArrayList<>();
        for (OoiSnippet snippet : snippets) {
            BoundingBox bbox = boundingBoxOf(snippet);
            if (bbox != null) {
                corners.add(bbox.getSouthWest());
                corners.add(bbox.getNorthEast());
            }
        }
        // The result encloses every corner, so it covers every snippet box found, padded point
        // boxes included.
        return corners.isEmpty() ? null : BoundingBox.builder().points(corners).build();
    }

    @Nullable
    private static BoundingBox aroundPoints(List<ApiLocation> points) {
        // The callers pass single-item lists, so checking the first point covers the whole list.
        if (points.isEmpty() || points.get(0) == null) {
            return null;
        }
        return BoundingBox.builder().points(points).padding(POINT_PADDING).build();
    }
}
