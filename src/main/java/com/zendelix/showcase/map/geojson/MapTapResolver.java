/*
 * Holds fixed copies of the marker maps for each kind of map object, builds the set of map
 * features drawn for them, and turns a tap position into a TapResult. buildFeatures walks the maps
 * in a fixed order. For each key it uses the prepared feature list, or creates one when the value
 * is null. resolveTap projects the tapped coordinate to screen pixels and queries rendered
 * features in a square around it. It hands those features, together with the known snippets and
 * segments, to TapResult, which picks the selection. findSnippetById and resolveTap both read from
 * getSnippets, which rebuilds its list on every call.
 */
package com.zendelix.showcase.map.geojson;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MapTapResolver extends MapLayer {

  /**
   * Keyed by snippet. A null list means buildFeatures creates the features through FeatureFactory.
   * Its keys also decide which tour, event, avalanche and POI entries buildFeatures skips.
   */
  @NonNull
  private final Map<OoiSnippet, List<MapFeature>> snippetMarkers;

  @NonNull
  private final Map<OoiDetailed, List<MapFeature>> detailedMarkers;

  /**
   * Segment keys are not part of getSnippets. resolveTap passes them separately so TapResult can
   * match a tapped feature to a segment.
   */
  @NonNull
  private final Map<Segment, List<MapFeature>> segmentMarkers;

  @NonNull
  private final Map<OoiSnippet, List<MapFeature>> tourMarkers;

  @NonNull
  private final Map<OoiSnippet, List<MapFeature>> locationMarkers;

  @NonNull
  private final Map<OoiSnippet, List<MapFeature>> eventMarkers;

  @NonNull
  private final Map<AvalancheReportSnippet, List<MapFeature>> avalancheMarkers;

  @NonNull
  private final Map<OoiSnippet, List<MapFeature>> poiMarkers;

  /**
   * Half the side of the square hit box, in screen pixels, converted from 15 dp once in the
   * constructor.
   */
  private final float tapRadius;

  /**
   * Reused by every resolveTap call. Each call overwrites all four edges before querying, so
   * nothing from an earlier tap carries over.
   */
  @Nullable
  private final RectF hitBox = new RectF();

  MapTapResolver(@NonNull Context context,
      @NonNull Map<OoiSnippet, List<MapFeature>> snippetMarkers,
      @NonNull Map<OoiDetailed, List<MapFeature>> detailedMarkers,
      @NonNull Map<Segment, List<MapFeature>> segmentMarkers,
      @NonNull Map<OoiSnippet, List<MapFeature>> tourMarkers,
      @NonNull Map<OoiSnippet, List<MapFeature>> locationMarkers,
      @NonNull Map<OoiSnippet, List<MapFeature>> eventMarkers,
      @NonNull Map<AvalancheReportSnippet, List<MapFeature>> avalancheMarkers,
      @NonNull Map<OoiSnippet, List<MapFeature>> poiMarkers,
      @NonNull MapTapResolver parent) {
    super(parent);

    tapRadius = DisplayUtils.dpToPx(context, 15f);

    // Each map is copied into a LinkedHashMap, which keeps the caller's iteration order, and
    // wrapped read-only. Later changes to the caller's maps therefore do not reach this resolver,
    // and buildFeatures sees a fixed order. The feature lists held as values are still shared with
    // the caller.
    this.snippetMarkers = Collections.unmodifiableMap(new LinkedHashMap<>(snippetMarkers));
    this.detailedMarkers = Collections.unmodifiableMap(new LinkedHashMap<>(detailedMarkers));
    this.segmentMarkers = Collections.unmodifiableMap(new LinkedHashMap<>(segmentMarkers));
    this.tourMarkers = Collections.unmodifiableMap(new LinkedHashMap<>(tourMarkers));
    this.locationMarkers = Collections.unmodifiableMap(new LinkedHashMap<>(locationMarkers));
    this.eventMarkers = Collections.unmodifiableMap(new LinkedHashMap<>(eventMarkers));
    this.avalancheMarkers = Collections.unmodifiableMap(new LinkedHashMap<>(avalancheMarkers));
    this.poiMarkers = Collections.unmodifiableMap(new LinkedHashMap<>(poiMarkers));
  }

  /**
   * Collects features in this order: OOI snippets, detailed OOIs, segments, events, tours,
   * locations, avalanche reports, POIs, then one batch from FeatureFactory that takes no key. The
   * LinkedHashSet keeps that insertion order and drops any feature equal to one already added.
   */
  @NonNull
  @Override
  protected Set<MapFeature> buildFeatures(@NonNull Context context) {
    Set<MapFeature> features = new LinkedHashSet<>();

    // OOIs
    for (Map.Entry<OoiSnippet, List<MapFeature>> entry : snippetMarkers.entrySet()) {
      // A null value means there is no prepared list, so FeatureFactory builds one from the key. A
      // null result from the factory adds nothing.
      List<MapFeature> markerFeatures = entry.getValue();
      if (markerFeatures == null) {
        markerFeatures = FeatureFactory.createFeatures(context, entry.getKey());
      }
      if (markerFeatures != null) {
        features.addAll(markerFeatures);
      }
    }

    // Verbose OOIs
    for (Map.Entry<OoiDetailed, List<MapFeature>> entry : detailedMarkers.entrySet()) {
      List<MapFeature> markerFeatures = entry.getValue();
      if (markerFeatures == null) {
        markerFeatures = FeatureFactory.createFeatures(context, entry.getKey());
      }
      if (markerFeatures != null) {
        features.addAll(markerFeatures);
      }
    }

    // Segments
    for (Map.Entry<Segment, List<MapFeature>> entry : segmentMarkers.entrySet()) {
      List<MapFeature> markerFeatures = entry.getValue();
      if (markerFeatures == null) {
        markerFeatures = FeatureFactory.createFeatures(context, entry.getKey());
      }
      if (markerFeatures != null) {
        features.addAll(markerFeatures);
      }
    }

    for (Map.Entry<OoiSnippet, List<MapFeature>> entry : eventMarkers.entrySet()) {
      // Events already held as plain snippets are skipped so the same object is not drawn from two
      // maps. Tours, avalanche reports and POIs follow the same rule; detailed OOIs, segments and
      // locations do not.
      if (snippetMarkers.containsKey(entry.getKey())) {
        continue;
      }
      List<MapFeature> markerFeatures = entry.getValue();
      if (markerFeatures == null) {
        markerFeatures = FeatureFactory.createFeatures(context, entry.getKey());
      }
      if (markerFeatures != null) {
        features.addAll(markerFeatures);
      }
    }

    for (Map.Entry<OoiSnippet, List<MapFeature>> entry : tourMarkers.entrySet()) {
      if (snippetMarkers.containsKey(entry.getKey())) {
        continue;
      }
      List<MapFeature> markerFeatures = entry.getValue();
      if (markerFeatures == null) {
        markerFeatures = FeatureFactory.createFeatures(context, entry.getKey());
      }
      if (markerFeatures != null) {
        features.addAll(markerFeatures);
      }
    }

    for (Map.Entry<OoiSnippet, List<MapFeature>> entry : locationMarkers.entrySet()) {
      List<MapFeature> markerFeatures = entry.getValue();
      if (markerFeatures == null) {
        // Location features are built from the key alone, without the context that the other kinds
        // pass.
        markerFeatures = FeatureFactory.createFeatures(entry.getKey());
      }
      if (markerFeatures != null) {
        features.addAll(markerFeatures);
      }
    }

    // Avalanche reports
    for (Map.Entry<AvalancheReportSnippet, List<MapFeature>> entry : avalancheMarkers.entrySet()) {
      if (snippetMarkers.containsKey(entry.getKey())) {
        continue;
      }
      List<MapFeature> markerFeatures = entry.getValue();
      if (markerFeatures == null) {
        markerFeatures = FeatureFactory.createFeatures(context, entry.getKey());
      }
      if (markerFeatures != null) {
        features.addAll(markerFeatures);
      }
    }

    for (Map.Entry<OoiSnippet, List<MapFeature>> entry : poiMarkers.entrySet()) {
      if (snippetMarkers.containsKey(entry.getKey())) {
        continue;
      }

      List<MapFeature> markerFeatures = entry.getValue();
      if (markerFeatures == null) {
        markerFeatures = FeatureFactory.createFeatures(context, entry.getKey());
      }
      if (markerFeatures != null) {
        features.addAll(markerFeatures);
      }
    }

    // Added last, after every map, whatever the maps contain. A null list adds nothing.
    List<MapFeature> markerFeatures = FeatureFactory.createFeatures(context);
    if (markerFeatures != null) {
      features.addAll(markerFeatures);
    }

    return features;
  }

  /**
   * Linear scan over getSnippets that returns the first id match. Snippet keys come first in that
   * list, followed by tours, events, avalanche reports and POIs. Detailed OOIs and locations are
   * not searched. Returns null when nothing matches, including when every map is empty.
   */
  @Nullable
  OoiSnippet findSnippetById(@NonNull String snippetId) {
    for (OoiSnippet ooiSnippet : getSnippets()) {
      if (ooiSnippet.getId().equals(snippetId)) {
        return ooiSnippet;
      }
    }
    return null;
  }

  /**
   * Builds a new list on each call: snippet keys, then tour, event, avalanche report and POI keys.
   * A key present in more than one of these maps appears more than once.
   */
  @Nullable
  List<OoiSnippet> getSnippets() {
    List<OoiSnippet> result = new ArrayList<>(snippetMarkers.keySet());
    result.addAll(tourMarkers.keySet());
    result.addAll(eventMarkers.keySet());
    result.addAll(avalancheMarkers.keySet());
    result.addAll(poiMarkers.keySet());
    return result;
  }

  /**
   * Example: a tap projected to (100, 200) with a tapRadius of 30 px queries the rectangle with
   * left 70, top 170, right 130, bottom 230. isMarkerEditing becomes TapResult's draggableOnly
   * flag. When it is true, only features whose draggable property is true can be selected.
   */
  @Nullable
  TapResult resolveTap(@NonNull MapboxMap mapboxMap, @NonNull LatLng point, boolean isMarkerEditing) {
    // Converted to screen pixels because queryRenderedFeatures works on the rendered view rather
    // than on coordinates.
    PointF mapPoint = mapboxMap.getProjection().toScreenLocation(point);
    hitBox.left = mapPoint.x - tapRadius;
    hitBox.right = mapPoint.x + tapRadius;
    hitBox.top = mapPoint.y - tapRadius;
    hitBox.bottom = mapPoint.y + tapRadius;
    List<Feature> features = mapboxMap.queryRenderedFeatures(hitBox);

    return new TapResult(getSnippets(), new ArrayList<>(segmentMarkers.keySet()), point, features, isMarkerEditing);
  }

}
