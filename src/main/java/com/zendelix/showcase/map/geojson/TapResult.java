package com.zendelix.showcase.map.geojson;

import android.location.Location;

import androidx.annotation.Nullable;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Outcome of one map tap: a selected snippet, a selected segment, or the snippets nearest a tapped
 * cluster. The result is empty when no feature was selected.
 */
public class TapResult {

  private final List<OoiSnippet> snippets;

  private final List<Segment> segments;

  @Nullable
  private final LatLng tapPoint;

  @Nullable
  private final List<Feature> features;

  private final boolean draggableOnly;

  @Nullable
  private List<OoiSnippet> clusterSnippets;

  @Nullable
  private Feature selectedFeature;

  @Nullable
  private OoiSnippet selectedSnippet;

  @Nullable
  private Segment selectedSegment;

  TapResult(@Nullable List<OoiSnippet> snippets, @Nullable List<Segment> segments, @Nullable LatLng tapPoint,
      @Nullable List<Feature> features, boolean draggableOnly) {

    // Null lists are read as empty.
    this.snippets = snippets != null ? snippets : Collections.<OoiSnippet>emptyList();
    this.segments = segments != null ? segments : Collections.<Segment>emptyList();
    this.tapPoint = tapPoint;
    // Features must be filtered before resolveSelection runs. It also reads snippets, segments,
    // tapPoint and draggableOnly, so those are assigned first.
    this.features = pickFeatures(features);
    this.draggableOnly = draggableOnly;
    resolveSelection();
  }

  @Nullable
  private List<Feature> pickFeatures(@Nullable List<Feature> features) {
    List<Feature> filteredFeatures = new ArrayList<>();

    List<Feature> clusters = new ArrayList<>();
    for (Feature feature : features != null ? features : Collections.<Feature>emptyList()) {
      if (feature.hasProperty("id") && feature.getStringProperty("id") != null) {
        clusters.add(feature);
      } else {
        filteredFeatures.add(feature);
      }
    }

    if (clusters.size() > 1) {
      Feature mainFeature = clusters.remove(0);
      String mainFeatureGeometryType = mainFeature.geometry() != null ? mainFeature.geometry().type() : null;

      // a point has priority over any other geometry type
      for (Feature feature : clusters) {
        String featureGeometryType = feature.geometry() != null ? feature.geometry().type() : null;
        if (featureGeometryType != null && !featureGeometryType.equals(mainFeatureGeometryType)) {
          if (GeoJson.Type.POINT.mRawValue.equals(featureGeometryType)) {
            mainFeature = feature;
          }
        }
      }
      filteredFeatures.add(mainFeature);

    } else {
      filteredFeatures.addAll(clusters);
    }

    return filteredFeatures;
  }

  private void resolveSelection() {
    // The first feature in list order that matches wins. A feature is matched against snippets
    // before segments. With draggableOnly set, only features whose "draggable" property is true
    // can match.
    for (Feature feature : features) {
      if (feature.hasProperty("id")) {
        String featureId = feature.getStringProperty("id");
        if (featureId != null
            && (!draggableOnly || (feature.hasProperty("draggable") && feature.getBooleanProperty("draggable")))) {
          for (OoiSnippet snippet : this.snippets) {
            if (featureId.equals(snippet.getId())) {
              this.selectedSnippet = snippet;
              this.selectedFeature = feature;
              return;
            }
          }
          for (Segment segment : this.segments) {
            if (featureId.equals(FeatureFactory.getFeatureId(segment))) {
              this.selectedSegment = segment;
              this.selectedFeature = feature;
              return;
            }
          }
        }
      }
      // An id feature that matched nothing can still be handled here as a cluster.
      if (feature.hasProperty("cluster") && feature.getBooleanProperty("cluster")) {
        int pointCount = 0;
        if (feature.hasProperty("point_count")) {
          pointCount = feature.getNumberProperty("point_count").intValue();
        }
        // A cluster without a positive point_count is skipped.
        if (pointCount <= 0) {
          continue;
        }
        // One-element buffer that the comparator reuses, because Location.distanceBetween writes
        // its result into an array.
        final float[] distance = new float[1];
        List<OoiSnippet> distanceOrderList = new ArrayList<>(snippets);
        Iterator<OoiSnippet> iterator = distanceOrderList.iterator();
        while (iterator.hasNext()) {
          OoiSnippet snippet = iterator.next();
          if (snippet == null || snippet.getPoint() == null) {
            iterator.remove();
          }
        }
        Collections.sort(distanceOrderList, (os1, os2) -> compareDistance(distance, os1, os2));
        // Takes the pointCount snippets nearest the tap. Example: point_count 5 with 3 located
        // snippets gives all 3. The copy detaches the result from the sorted list.
        this.clusterSnippets = new ArrayList<>(distanceOrderList.subList(0, pointCount > distanceOrderList.size() ? distanceOrderList.size() : pointCount));
        this.selectedFeature = feature;
        return;
      }
    }
  }

  /**
   * Orders snippets by distance in metres from the tap point, nearest first. d1 is read before the
   * second call overwrites distance[0]. Both tapPoint and the snippet points must be non-null.
   */
  private int compareDistance(float[] distance, OoiSnippet os1, OoiSnippet os2) {
    Location.distanceBetween(tapPoint.getLatitude(), tapPoint.getLongitude(), os1.getPoint().getLatitude(), os1.getPoint().getLongitude(), distance);
    float d1 = distance[0];
    Location.distanceBetween(tapPoint.getLatitude(), tapPoint.getLongitude(), os2.getPoint().getLatitude(), os2.getPoint().getLongitude(), distance);
    return Float.compare(d1, distance[0]);
  }

  /**
   * Every selection branch sets selectedFeature, so this is false whenever a snippet, segment or
   * cluster was chosen.
   */
  public boolean isEmpty() {
    return selectedFeature == null;
  }

  /**
   * Returns the OOI snippet corresponding to the map marker that was tapped.
   * Or {@code null} when no marker corresponding to an OOI was tapped.
   *
   * @return the OOI snippet corresponding to the map marker
   */
  @Nullable
  public OoiSnippet getSelectedSnippet() {
    return selectedSnippet;
  }

  /**
   * Returns the Segment corresponding to the map marker that was tapped.
   * Or {@code null} when no marker corresponding to a Segment was tapped.
   *
   * @return the Segment corresponding to the map marker
   */
  @Nullable
  public Segment getSelectedSegment() {
    return selectedSegment;
  }

  /**
   * Returns the list of OOI snippets that were clustered together and tapped.
   *
   * @return the OOI snippets of the tapped cluster
   */
  @Nullable
  public List<OoiSnippet> getClusterSnippets() {
    return clusterSnippets;
  }

  /**
   * Returns the Feature corresponding to the map marker that was tapped.
   * Or {@code null} when no Feature was tapped.
   *
   * @return the Feature corresponding to the map marker
   */
  @Nullable
  public Feature getSelectedFeature() {
    return selectedFeature;
  }

}
