/*
 * Each shadowed layer or source, when its initialize runs, takes the next number from a counter as
 * its nativePtr and is filed under that number in BY_PTR, so byPtr can map a pointer back to the
 * Java object; the ShadowLayer resetter clears that map between tests. Layer state lives in
 * ShadowLayer fields and GeoJSON features in ShadowGeoJsonSource. matches and eval apply a filter
 * array to a feature, and property turns the feature's JSON values into Boolean, Double or String
 * before same and compare work on them.
 */
package com.zendelix.standin.mapbox;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Geometry;
import com.mapbox.mapboxsdk.style.layers.BackgroundLayer;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.RasterSource;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.mapboxsdk.style.sources.VectorSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the native half (libmapbox-gl) of Mapbox Maps SDK 9.2.1's style objects: shadows
 * of Layer, Source and their kinds keep ids, layer properties, filters, zoom ranges and GeoJSON
 * content in memory; ShadowNativeMapView places them in the style and queries them. Also
 * evaluates the filter expressions (Expression.toArray() form) that queries need.
 */
public final class StyleShadows {

  private static final Map<Long, Object> BY_PTR = new HashMap<>();
  private static long nextPtr = 1;

  private StyleShadows() {
  }

  static Object byPtr(long ptr) {
    return BY_PTR.get(ptr);
  }

  private static void register(Object object) {
    long ptr = nextPtr++;
    BY_PTR.put(ptr, object);
    ReflectionHelpers.setField(object, "nativePtr", ptr);
  }

  static ShadowLayer of(Layer layer) {
    return Shadow.extract(layer);
  }

  static String idOf(Source source) {
    return ((ShadowSource) Shadow.extract(source)).id;
  }

  @Implements(Layer.class)
  public static class ShadowLayer {
    @RealObject
    protected Layer real;
    String id;
    String sourceId;
    final Map<String, Object> props = new HashMap<>();
    Object[] filter;
    float minZoom;
    float maxZoom = 24;

    protected void init(String layerId, String source) {
      id = layerId;
      sourceId = source;
      register(real);
    }

    boolean visibleAt(double zoom) {
      return !"none".equals(props.get("visibility")) && zoom >= minZoom && zoom < maxZoom;
    }

    @Implementation
    protected String nativeGetId() { return id; }

    @Implementation
    protected String nativeGetSourceId() { return sourceId; }

    @Implementation
    protected Object nativeGetVisibility() { return props.containsKey("visibility") ? props.get("visibility") : "visible"; }

    @Implementation
    protected void nativeSetLayoutProperty(String name, Object value) { props.put(name, value); }

    @Implementation
    protected void nativeSetPaintProperty(String name, Object value) { props.put(name, value); }

    @Implementation
    protected void nativeSetFilter(Object[] expression) { filter = expression; }

    @Implementation
    protected JsonElement nativeGetFilter() { return filter == null ? null : new Gson().toJsonTree(filter); }

    @Implementation
    protected float nativeGetMinZoom() { return minZoom; }

    @Implementation
    protected float nativeGetMaxZoom() { return maxZoom; }

    @Implementation
    protected void nativeSetMinZoom(float zoom) { minZoom = zoom; }

    @Implementation
    protected void nativeSetMaxZoom(float zoom) { maxZoom = zoom; }

    @Resetter
    public static void reset() {
      BY_PTR.clear();
    }
  }

  @Implements(SymbolLayer.class)
  public static class ShadowSymbolLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String layerId, String source) { init(layerId, source); }
  }

  @Implements(LineLayer.class)
  public static class ShadowLineLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String layerId, String source) { init(layerId, source); }
  }

  @Implements(FillLayer.class)
  public static class ShadowFillLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String layerId, String source) { init(layerId, source); }
  }

  @Implements(CircleLayer.class)
  public static class ShadowCircleLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String layerId, String source) { init(layerId, source); }
  }

  @Implements(RasterLayer.class)
  public static class ShadowRasterLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String layerId, String source) { init(layerId, source); }
  }

  @Implements(BackgroundLayer.class)
  public static class ShadowBackgroundLayer extends ShadowLayer {
    @Implementation
    protected void initialize(String layerId) { init(layerId, null); }
  }

  @Implements(Source.class)
  public static class ShadowSource {
    @RealObject
    protected Source real;
    String id;

    protected void init(String sourceId) {
      id = sourceId;
      register(real);
    }

    @Implementation
    protected String nativeGetId() { return id; }
  }

  @Implements(VectorSource.class)
  public static class ShadowVectorSource extends ShadowSource {
    @Implementation
    protected void initialize(String sourceId, Object urlOrTileSet) { init(sourceId); }
  }

  @Implements(RasterSource.class)
  public static class ShadowRasterSource extends ShadowSource {
    @Implementation
    protected void initialize(String sourceId, Object urlOrTileSet, int tileSize) { init(sourceId); }
  }

  /** GeoJSON content as set; a URL is kept but not fetched. */
  @Implements(GeoJsonSource.class)
  public static class ShadowGeoJsonSource extends ShadowSource {
    Map<?, ?> options = Collections.emptyMap();
    List<Feature> features = new ArrayList<>();
    String url;

    @Implementation
    protected void initialize(String sourceId, Object geoJsonOptions) {
      init(sourceId);
      if (geoJsonOptions instanceof Map) {
        options = (Map<?, ?>) geoJsonOptions;
      }
    }

    @Implementation
    protected void nativeSetGeoJsonString(String json) {
      String type = JsonParser.parseString(json).getAsJsonObject().get("type").getAsString();
      if ("FeatureCollection".equals(type)) {
        nativeSetFeatureCollection(FeatureCollection.fromJson(json));
      } else {
        nativeSetFeature(Feature.fromJson("Feature".equals(type) ? json
            : "{\"type\":\"Feature\",\"properties\":{},\"geometry\":" + json + "}"));
      }
    }

    @Implementation
    protected void nativeSetFeatureCollection(FeatureCollection collection) { features = collection.features() == null ? new ArrayList<>() : new ArrayList<>(collection.features()); }

    @Implementation
    protected void nativeSetFeature(Feature feature) { features = new ArrayList<>(Collections.singletonList(feature)); }

    @Implementation
    protected void nativeSetGeometry(Geometry geometry) { nativeSetFeature(Feature.fromGeometry(geometry)); }

    @Implementation
    protected void nativeSetUrl(String sourceUrl) {
      url = sourceUrl;
      features = new ArrayList<>();
    }

    @Implementation
    protected String nativeGetUrl() { return url; }

    /**
     * Returns each stored feature that passes the filter, once, whole and in the order set. The
     * SDK instead reads only the tiles already loaded, so there the result can be empty before
     * loading and can hold a feature more than once or split across tile edges.
     */
    @Implementation
    protected Feature[] querySourceFeatures(Object[] filter) {
      List<Feature> out = new ArrayList<>();
      for (Feature feature : features) {
        if (matches(filter, feature)) {
          out.add(feature);
        }
      }
      return out.toArray(new Feature[0]);
    }
  }

  /** True when there is no filter or the feature passes it. */
  static boolean matches(Object[] filter, Feature feature) {
    return filter == null || Boolean.TRUE.equals(eval(filter, feature));
  }

  /** Evaluates the expression operators that filters and data-driven properties use. */
  static Object eval(Object expression, Feature f) {
    if (!(expression instanceof Object[])) {
      return expression;
    }
    Object[] e = (Object[]) expression;
    String op = String.valueOf(e[0]);
    switch (op) {
      case "literal":
        return e[1];
      case "get":
        return property(f, String.valueOf(eval(e[1], f)));
      case "has":
        return f.hasProperty(String.valueOf(eval(e[1], f)));
      case "!has":
        return !f.hasProperty(String.valueOf(eval(e[1], f)));
      case "geometry-type":
        return f.geometry() == null ? null : f.geometry().type();
      case "id":
        return f.id();
      // Differs from Mapbox, where to-string of null gives an empty string and whole numbers print
      // without a fraction. Here null gives "null", and because property yields Double, a property
      // stored as 3 gives "3.0".
      case "to-string":
        return String.valueOf(eval(e[1], f));
      case "!":
        return !Boolean.TRUE.equals(eval(e[1], f));
      case "all":
      case "any":
      case "none":
        for (int i = 1; i < e.length; i++) {
          boolean value = Boolean.TRUE.equals(eval(e[i], f));
          if (op.equals("all") != value) {
            return op.equals("none") ? false : !op.equals("all");
          }
        }
        return !op.equals("any");
      case "==":
        return same(eval(e[1], f), eval(e[2], f));
      case "!=":
        return !same(eval(e[1], f), eval(e[2], f));
      case "<":
      case "<=":
      case ">":
      case ">=":
        Integer c = compare(eval(e[1], f), eval(e[2], f));
        return c != null && (op.equals("<") ? c < 0 : op.equals("<=") ? c <= 0 : op.equals(">") ? c > 0 : c >= 0);
      case "match":
        Object input = eval(e[1], f);
        for (int i = 2; i + 1 < e.length; i += 2) {
          Object[] labels = e[i] instanceof Object[] ? (Object[]) e[i] : new Object[] {e[i]};
          for (Object label : labels) {
            if (same(input, label)) {
              return eval(e[i + 1], f);
            }
          }
        }
        return eval(e[e.length - 1], f);
      case "case":
        for (int i = 1; i + 1 < e.length; i += 2) {
          if (Boolean.TRUE.equals(eval(e[i], f))) {
            return eval(e[i + 1], f);
          }
        }
        return eval(e[e.length - 1], f);
      case "coalesce":
        for (int i = 1; i < e.length; i++) {
          Object value = eval(e[i], f);
          if (value != null) {
            return value;
          }
        }
        return null;
      default:
        return null; // operators beyond these (zoom curves, maths, strings) are not evaluated
    }
  }

  private static Object property(Feature f, String key) {
    JsonElement value = f.getProperty(key);
    if (value == null || value.isJsonNull()) {
      return null;
    }
    if (!value.isJsonPrimitive()) {
      return value;
    }
    return value.getAsJsonPrimitive().isBoolean() ? (Object) value.getAsBoolean()
        : value.getAsJsonPrimitive().isNumber() ? (Object) value.getAsDouble() : value.getAsString();
  }

  private static boolean same(Object a, Object b) {
    return a instanceof Number && b instanceof Number
        ? ((Number) a).doubleValue() == ((Number) b).doubleValue() : Objects.equals(a, b);
  }

  private static Integer compare(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) {
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    return a instanceof String && b instanceof String ? ((String) a).compareTo((String) b) : null;
  }
}
