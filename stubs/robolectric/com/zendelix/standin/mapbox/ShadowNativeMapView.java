/*
 * One shadow per NativeMapView holds what the map engine would hold: the view size, padding and
 * camera, and the current style's ordered layers, sources and images. Every camera setter goes
 * through jump, which clamps the values, and then through cameraChanged, which reports the will,
 * is and did change events and one frame to the real object by reflection. Loading a style posts
 * its completion events to the main looper. Those events are dropped if another style was set in
 * the meantime or the map was destroyed. toScreen and fromScreen are inverse projections, shared
 * by marker queries, focal-point zoom, clustering and hit tests.
 */
package com.zendelix.standin.mapbox;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.GeometryCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.MultiPoint;
import com.mapbox.geojson.MultiPolygon;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.LibraryLoader;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Image;
import com.mapbox.mapboxsdk.maps.renderer.MapRenderer;
import com.mapbox.mapboxsdk.storage.FileSource;
import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.CannotAddSourceException;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.zendelix.standin.mapbox.StyleShadows.ShadowGeoJsonSource;
import com.zendelix.standin.mapbox.StyleShadows.ShadowLayer;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the native renderer (libmapbox-gl) behind Mapbox Maps SDK 9.2.1's MapView, which
 * cannot load under Robolectric. Reports the drawing surface as created so that MapView makes its
 * MapboxMap; loads styles (uri / json kept, nothing fetched); keeps the style's sources, layers
 * (in order) and images and the camera in memory; projects with Web Mercator (512 px tiles,
 * bearing and padding, no tilt) against the view size; answers queryRenderedFeatures from the
 * GeoJSON sources of the visible layers, clustering the point sources that ask for it. Draws
 * nothing. Coordinates here are view pixels / pixel ratio, as the native side gets them.
 */
@Implements(className = "com.mapbox.mapboxsdk.maps.NativeMapView", isInAndroidSdk = false)
public class ShadowNativeMapView {

  private static final double TILE = 512;
  private static final double MAX_LAT = 85.051128779806589;

  @RealObject
  private Object real;
  private final Handler main = new Handler(Looper.getMainLooper());
  private float ratio = 1;
  private double width;
  private double height;
  private double lat;
  private double lon;
  private double zoom;
  private double bearing;
  private double pitch;
  private double minZoom;
  private double maxZoom = 25.5;
  private double[] padding = new double[4]; // top, left, bottom, right
  private String styleUrl = "";
  private String styleJson = "";
  private boolean styleLoaded;
  private int styleGeneration;
  private final List<Layer> layers = new ArrayList<>();
  private final Map<String, Source> sources = new LinkedHashMap<>();
  private final Map<String, Bitmap> images = new HashMap<>();
  private final Map<String, Float> imageRatios = new HashMap<>();
  private final Map<Long, Object> annotations = new LinkedHashMap<>();
  private long nextAnnotation = 1;

  @Implementation
  protected void nativeInitialize(@ClassName("com.mapbox.mapboxsdk.maps.NativeMapView") Object self,
      FileSource fileSource, MapRenderer renderer, float pixelRatio, boolean crossSourceCollisions) {
    ratio = pixelRatio;
    // no GL surface comes up here: report it as created, so that MapView makes its MapboxMap
    ReflectionHelpers.callInstanceMethod(renderer, "onSurfaceCreated",
        ClassParameter.from(GL10.class, null), ClassParameter.from(EGLConfig.class, null));
  }

  @Implementation
  protected void nativeResizeView(int w, int h) {
    width = w;
    height = h;
  }

  // ---- what the renderer reports to the map

  private void call(String method) {
    ReflectionHelpers.callInstanceMethod(real, method);
  }

  private void call(String method, boolean value) {
    ReflectionHelpers.callInstanceMethod(real, method, ClassParameter.from(boolean.class, value));
  }

  private boolean destroyed() {
    return ReflectionHelpers.getField(real, "destroyed");
  }

  private void frame() {
    call("onWillStartRenderingFrame");
    call("onDidFinishRenderingFrame", true);
  }

  /** A jump is reported at once, an animation when it is over (on the main looper). */
  private void cameraChanged(boolean animated) {
    if (animated) {
      // The SDK moves through the transition over the given duration and calls onCameraIsChanging
      // many times. Here the camera is already at its target when the call returns, and a single
      // will, is and did sequence follows one looper turn later, whatever the duration or easing.
      main.post(() -> {
        if (!destroyed()) {
          fireCamera(true);
        }
      });
    } else {
      fireCamera(false);
    }
  }

  private void fireCamera(boolean animated) {
    call("onCameraWillChange", animated);
    call("onCameraIsChanging");
    call("onCameraDidChange", animated);
    frame();
  }

  // ---- style

  @Implementation
  protected void nativeSetStyleUrl(String url) { loadStyle(url, ""); }

  @Implementation
  protected void nativeSetStyleJson(String json) { loadStyle("", json); }

  @Implementation
  protected String nativeGetStyleUrl() { return styleUrl; }

  @Implementation
  protected String nativeGetStyleJson() { return styleJson; }

  /**
   * The SDK also waits for tiles before it reports the map as fully loaded. Here the flag only
   * tracks the style, so it turns true on the posted load step.
   */
  @Implementation
  protected boolean nativeIsFullyLoaded() { return styleLoaded; }

  private void loadStyle(String url, String json) {
    layers.clear();
    sources.clear();
    images.clear();
    styleUrl = url;
    styleJson = json;
    styleLoaded = false;
    int generation = ++styleGeneration;
    call("onWillStartLoadingMap");
    main.post(() -> {
      if (generation != styleGeneration || destroyed()) {
        return;
      }
      styleLoaded = true;
      call("onDidFinishLoadingStyle");
      for (int i = 0; i < 3; i++) {
        frame();
      }
      call("onDidFinishLoadingMap");
      call("onDidFinishRenderingMap", true);
      call("onDidBecomeIdle");
    });
  }

  private int indexOf(String layerId) {
    for (int i = 0; i < layers.size(); i++) {
      if (StyleShadows.of(layers.get(i)).id.equals(layerId)) {
        return i;
      }
    }
    return -1;
  }

  private Layer newLayer(long ptr) {
    Layer layer = (Layer) StyleShadows.byPtr(ptr);
    if (layer == null) {
      // The SDK accepts every layer kind, for example heatmap or hillshade. Here, any kind that
      // StyleShadows cannot resolve by pointer fails to be added.
      throw new CannotAddLayerException("layer kind not in the stand-in");
    }
    if (indexOf(StyleShadows.of(layer).id) >= 0) {
      throw new CannotAddLayerException("Layer " + StyleShadows.of(layer).id + " already exists");
    }
    return layer;
  }

  @Implementation
  protected Layer[] nativeGetLayers() { return layers.toArray(new Layer[0]); }

  @Implementation
  protected Layer nativeGetLayer(String layerId) {
    int i = indexOf(layerId);
    return i < 0 ? null : layers.get(i);
  }

  /** Below {@code before}; on top when there is none or it is not in the style. */
  @Implementation
  protected void nativeAddLayer(long ptr, String before) {
    Layer layer = newLayer(ptr);
    int i = before == null ? -1 : indexOf(before);
    layers.add(i < 0 ? layers.size() : i, layer);
  }

  @Implementation
  protected void nativeAddLayerAbove(long ptr, String above) {
    Layer layer = newLayer(ptr);
    int i = indexOf(above);
    if (i < 0) {
      throw new CannotAddLayerException("Could not find layer: " + above);
    }
    layers.add(i + 1, layer);
  }

  @Implementation
  protected void nativeAddLayerAt(long ptr, int index) {
    Layer layer = newLayer(ptr);
    if (index < 0 || index > layers.size()) {
      throw new CannotAddLayerException("Invalid index " + index);
    }
    layers.add(index, layer);
  }

  @Implementation
  protected boolean nativeRemoveLayer(long ptr) { return layers.remove(StyleShadows.byPtr(ptr)); }

  @Implementation
  protected boolean nativeRemoveLayerAt(int index) {
    return index >= 0 && index < layers.size() && layers.remove(index) != null;
  }

  @Implementation
  protected Source[] nativeGetSources() { return sources.values().toArray(new Source[0]); }

  @Implementation
  protected Source nativeGetSource(String sourceId) { return sources.get(sourceId); }

  @Implementation
  protected void nativeAddSource(Source source, long ptr) {
    String id = StyleShadows.idOf(source);
    if (sources.containsKey(id)) {
      throw new CannotAddSourceException("Source " + id + " already exists");
    }
    sources.put(id, source);
  }

  /** A source that a layer still uses stays. */
  @Implementation
  protected boolean nativeRemoveSource(Source source, long ptr) {
    String id = StyleShadows.idOf(source);
    for (Layer layer : layers) {
      if (id.equals(StyleShadows.of(layer).sourceId)) {
        return false;
      }
    }
    return sources.remove(id) != null;
  }


  @Implementation
  protected void nativeAddImages(Image[] list) {
    for (Image image : list) {
      Bitmap bitmap = Bitmap.createBitmap(ReflectionHelpers.<Integer>getField(image, "width"),
          ReflectionHelpers.<Integer>getField(image, "height"), Bitmap.Config.ARGB_8888);
      bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(ReflectionHelpers.<byte[]>getField(image, "buffer")));
      String name = ReflectionHelpers.getField(image, "name");
      images.put(name, bitmap);
      imageRatios.put(name, ReflectionHelpers.getField(image, "pixelRatio"));
    }
  }

  @Implementation
  protected void nativeRemoveImage(String name) { images.remove(name); }

  @Implementation
  protected Bitmap nativeGetImage(String name) { return images.get(name); }

  // ---- legacy annotations: kept by id; markers are found by their position

  private long[] add(Object[] items) {
    long[] ids = new long[items.length];
    for (int i = 0; i < items.length; i++) {
      ids[i] = nextAnnotation++;
      annotations.put(ids[i], items[i]);
    }
    return ids;
  }

  @Implementation
  protected long[] nativeAddMarkers(Marker[] markers) { return add(markers); }

  @Implementation
  protected long[] nativeAddPolylines(Polyline[] lines) { return add(lines); }

  @Implementation
  protected long[] nativeAddPolygons(com.mapbox.mapboxsdk.annotations.Polygon[] polygons) { return add(polygons); }

  @Implementation
  protected void nativeRemoveAnnotations(long[] ids) {
    for (long id : ids) {
      annotations.remove(id);
    }
  }

  @Implementation
  protected long[] nativeQueryPointAnnotations(RectF rect) {
    return annotations.entrySet().stream().filter(e -> e.getValue() instanceof Marker).filter(e -> {
      LatLng p = ((Marker) e.getValue()).getPosition();
      double[] a = toScreen(p.getLatitude(), p.getLongitude());
      return segmentHits(a, a, new double[] {rect.left, rect.top, rect.right, rect.bottom});
    }).mapToLong(Map.Entry::getKey).toArray();
  }

  /**
   * The SDK returns the polylines and polygons that lie in the rectangle. This stub always returns
   * none, so only markers can be found by a query.
   */
  @Implementation
  protected long[] nativeQueryShapeAnnotations(RectF rect) { return new long[0]; }

  // ---- camera: -1 (zoom, tilt, bearing) or null (padding) keeps the value

  private void jump(double newBearing, double newLat, double newLon, double newPitch, double newZoom, double[] insets) {
    if (insets != null) {
      padding = insets.clone();
    }
    if (newZoom >= 0) {
      zoom = Math.max(minZoom, Math.min(maxZoom, newZoom));
    }
    if (newPitch >= 0) {
      pitch = Math.min(60, newPitch);
    }
    if (newBearing != -1) {
      bearing = ((newBearing % 360) + 360) % 360;
    }
    lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, newLat));
    lon = newLon;
  }

  @Implementation
  protected void nativeJumpTo(double angle, double latitude, double longitude, double tilt, double z, double[] insets) {
    jump(angle, latitude, longitude, tilt, z, insets);
    cameraChanged(false);
  }

  @Implementation
  protected void nativeEaseTo(double angle, double latitude, double longitude, long duration, double tilt, double z,
      double[] insets, boolean easing) {
    jump(angle, latitude, longitude, tilt, z, insets);
    cameraChanged(true);
  }

  @Implementation
  protected void nativeFlyTo(double angle, double latitude, double longitude, long duration, double tilt, double z,
      double[] insets) {
    jump(angle, latitude, longitude, tilt, z, insets);
    cameraChanged(true);
  }

  @Implementation
  protected void nativeSetLatLng(double latitude, double longitude, double[] insets, long duration) {
    jump(-1, latitude, longitude, -1, -1, insets);
    cameraChanged(duration > 0);
  }

  @Implementation
  protected void nativeMoveBy(double dx, double dy, long duration) {
    double[] c = center();
    LatLng target = fromScreen(c[0] - dx, c[1] - dy);
    jump(-1, target.getLatitude(), target.getLongitude(), -1, -1, null);
    cameraChanged(duration > 0);
  }

  /** Zoom or bearing changed about the focal point (x, y), which keeps its place. */
  private void around(double x, double y, double newZoom, double newBearing, long duration) {
    LatLng focal = fromScreen(x, y);
    jump(newBearing, lat, lon, -1, newZoom, null);
    double[] p = toScreen(focal.getLatitude(), focal.getLongitude());
    double[] c = center();
    LatLng target = fromScreen(c[0] + p[0] - x, c[1] + p[1] - y);
    jump(-1, target.getLatitude(), target.getLongitude(), -1, -1, null);
    cameraChanged(duration > 0);
  }

  @Implementation
  protected void nativeSetZoom(double z, double x, double y, long duration) { around(x, y, z, -1, duration); }

  @Implementation
  protected void nativeSetBearingXY(double angle, double x, double y, long duration) {
    around(x, y, -1, angle, duration);
  }

  @Implementation
  protected void nativeSetBearing(double angle, long duration) {
    jump(angle, lat, lon, -1, -1, null);
    cameraChanged(duration > 0);
  }

  @Implementation
  protected void nativeResetNorth() { nativeSetBearing(0, 0); }

  @Implementation
  protected void nativeSetPitch(double tilt, long duration) {
    jump(-1, lat, lon, tilt, -1, null);
    cameraChanged(duration > 0);
  }

  @Implementation
  protected LatLng nativeGetLatLng() { return new LatLng(lat, lon); }

  @Implementation
  protected double nativeGetZoom() { return zoom; }

  @Implementation
  protected double nativeGetBearing() { return bearing; }

  @Implementation
  protected double nativeGetPitch() { return pitch; }

  @Implementation
  protected CameraPosition nativeGetCameraPosition() {
    return new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(zoom).tilt(pitch).bearing(bearing)
        .padding(padding[1] * ratio, padding[0] * ratio, padding[3] * ratio, padding[2] * ratio).build();
  }

  @Implementation
  protected void nativeSetMinZoom(double z) { minZoom = z; }

  @Implementation
  protected double nativeGetMinZoom() { return minZoom; }

  @Implementation
  protected void nativeSetMaxZoom(double z) { maxZoom = z; }

  @Implementation
  protected double nativeGetMaxZoom() { return maxZoom; }

  /** The camera (at the given bearing) that fits the bounds into the view less the padding. */
  @Implementation
  protected CameraPosition nativeGetCameraForLatLngBounds(LatLngBounds b, double top, double left, double bottom,
      double right, double angle, double tilt) {
    double[] sw = world(b.getLatSouth(), b.getLonWest(), 0);
    double[] ne = world(b.getLatNorth(), b.getLonEast(), 0);
    double r = Math.toRadians(angle);
    double dx = Math.abs(ne[0] - sw[0]);
    double dy = Math.abs(ne[1] - sw[1]);
    double w = dx * Math.abs(Math.cos(r)) + dy * Math.abs(Math.sin(r));
    double h = dx * Math.abs(Math.sin(r)) + dy * Math.abs(Math.cos(r));
    double aw = Math.max(1, width - left - right);
    double ah = Math.max(1, height - top - bottom);
    double z = Math.log(Math.min(w > 0 ? aw / w : Double.MAX_VALUE, h > 0 ? ah / h : Double.MAX_VALUE)) / Math.log(2);
    z = Math.max(minZoom, Math.min(maxZoom, z));
    // the view's centre (with the current padding) lies this far from the centre of the padded area
    double[] c = center();
    double ox = c[0] - (left + aw / 2);
    double oy = c[1] - (top + ah / 2);
    double scale = Math.pow(2, z);
    LatLng target = unworld((sw[0] + ne[0]) / 2 * scale + ox * Math.cos(r) - oy * Math.sin(r),
        (sw[1] + ne[1]) / 2 * scale + ox * Math.sin(r) + oy * Math.cos(r), z);
    return new CameraPosition.Builder().target(target).zoom(z).bearing(angle).tilt(tilt).build();
  }

  // ---- projection

  private static double[] world(double latitude, double longitude, double z) {
    double size = TILE * Math.pow(2, z);
    double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude))));
    return new double[] {(longitude + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
  }

  private static LatLng unworld(double x, double y, double z) {
    double size = TILE * Math.pow(2, z);
    return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))), x / size * 360 - 180);
  }

  private double[] center() {
    return new double[] {padding[1] + (width - padding[1] - padding[3]) / 2, padding[0] + (height - padding[0] - padding[2]) / 2};
  }

  private double[] toScreen(double latitude, double longitude) {
    double[] p = world(latitude, longitude, zoom);
    double[] t = world(lat, lon, zoom);
    double[] c = center();
    double r = Math.toRadians(bearing);
    double dx = p[0] - t[0];
    double dy = p[1] - t[1];
    return new double[] {c[0] + dx * Math.cos(r) + dy * Math.sin(r), c[1] - dx * Math.sin(r) + dy * Math.cos(r)};
  }

  private LatLng fromScreen(double x, double y) {
    double[] t = world(lat, lon, zoom);
    double[] c = center();
    double r = Math.toRadians(bearing);
    double sx = x - c[0];
    double sy = y - c[1];
    return unworld(t[0] + sx * Math.cos(r) - sy * Math.sin(r), t[1] + sx * Math.sin(r) + sy * Math.cos(r), zoom);
  }

  @Implementation
  protected PointF nativePixelForLatLng(double latitude, double longitude) {
    double[] p = toScreen(latitude, longitude);
    return new PointF((float) p[0], (float) p[1]);
  }

  @Implementation
  protected LatLng nativeLatLngForPixel(float x, float y) { return fromScreen(x, y); }

  @Implementation
  protected double nativeGetMetersPerPixelAtLatitude(double latitude, double z) {
    return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * 6378137 / (TILE * Math.pow(2, z));
  }

  /** MapboxMap.snapshot: a plain bitmap of the view's size. */
  @Implementation
  protected void nativeTakeSnapshot() {
    main.post(() -> {
      Bitmap bitmap = Bitmap.createBitmap((int) Math.max(1, width * ratio), (int) Math.max(1, height * ratio), Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(0xFFEFEBE4);
      ReflectionHelpers.callInstanceMethod(real, "onSnapshotReady", ClassParameter.from(Bitmap.class, bitmap));
    });
  }

  // ---- rendered features: GeoJSON sources of the visible layers, top layer first, in the view

  @Implementation
  protected Feature[] nativeQueryRenderedFeaturesForPoint(float x, float y, String[] layerIds, Object[] filter) {
    return query(x, y, x, y, layerIds, filter);
  }

  @Implementation
  protected Feature[] nativeQueryRenderedFeaturesForBox(float left, float top, float right, float bottom,
      String[] layerIds, Object[] filter) {
    return query(left, top, right, bottom, layerIds, filter);
  }

  private Feature[] query(double l, double t, double r, double b, String[] layerIds, Object[] filter) {
    List<String> wanted = layerIds == null || layerIds.length == 0 ? null : Arrays.asList(layerIds);
    List<Feature> out = new ArrayList<>();
    for (int i = layers.size() - 1; i >= 0 && r >= 0 && b >= 0 && l <= width && t <= height; i--) {
      Layer layer = layers.get(i);
      ShadowLayer s = StyleShadows.of(layer);
      Object source = s.sourceId == null || !sources.containsKey(s.sourceId) ? null : Shadow.extract(sources.get(s.sourceId));
      if (wanted != null && !wanted.contains(s.id) || !s.visibleAt(zoom) || !(source instanceof ShadowGeoJsonSource)) {
        continue;
      }
      for (Feature f : rendered((ShadowGeoJsonSource) source)) {
        if (draws(layer, f.geometry()) && StyleShadows.matches(s.filter, f) && StyleShadows.matches(filter, f)) {
          double tol = tolerance(layer, s, f);
          if (hits(f.geometry(), new double[] {l - tol, t - tol, r + tol, b + tol})) {
            out.add(f);
          }
        }
      }
    }
    return out.toArray(new Feature[0]);
  }

  /** Symbols and circles draw points, lines draw lines and outlines, fills draw polygons. */
  private static boolean draws(Layer layer, Geometry g) {
    boolean point = g instanceof Point || g instanceof MultiPoint;
    if (g == null || layer instanceof SymbolLayer || layer instanceof CircleLayer) {
      return point;
    }
    return layer instanceof FillLayer ? g instanceof Polygon || g instanceof MultiPolygon : !point;
  }

  private static double number(Object value, Feature f, double fallback) {
    Object v = StyleShadows.eval(value, f);
    return v instanceof Number ? ((Number) v).doubleValue() : fallback;
  }

  /** Half the drawn size: circle radius, half the line width, half the icon (4 px without one). */
  private double tolerance(Layer layer, ShadowLayer s, Feature f) {
    if (layer instanceof CircleLayer) {
      return number(s.props.get("circle-radius"), f, 5);
    }
    if (layer instanceof LineLayer) {
      return number(s.props.get("line-width"), f, 1) / 2;
    }
    if (!(layer instanceof SymbolLayer)) {
      return 0;
    }
    Object icon = StyleShadows.eval(s.props.get("icon-image"), f);
    String name = icon instanceof String ? (String) icon : "";
    for (String key : f.properties() == null ? new String[0] : f.properties().keySet().toArray(new String[0])) {
      if (name.contains("{" + key + "}") && f.getProperty(key).isJsonPrimitive()) {
        name = name.replace("{" + key + "}", f.getProperty(key).getAsString());
      }
    }
    Bitmap image = images.get(name);
    return image == null ? 4 : Math.max(image.getWidth(), image.getHeight()) / 2.0 / imageRatios.get(name)
        * number(s.props.get("icon-size"), f, 1);
  }

  /** Points of a clustering source that lie within the cluster radius of each other become one cluster. */
  private List<Feature> rendered(ShadowGeoJsonSource source) {
    Map<?, ?> o = source.options;
    List<Feature> all = source.features;
    if (!Boolean.TRUE.equals(o.get("cluster")) || Math.floor(zoom) > number(o.get("clusterMaxZoom"), null, 14)) {
      return all;
    }
    double radius = number(o.get("clusterRadius"), null, 50);
    List<Feature> out = new ArrayList<>();
    boolean[] used = new boolean[all.size()];
    long clusterId = 0;
    for (int i = 0; i < all.size(); i++) {
      if (used[i] || !(all.get(i).geometry() instanceof Point)) {
        if (!used[i]) {
          out.add(all.get(i));
        }
        continue;
      }
      List<Point> members = new ArrayList<>();
      members.add((Point) all.get(i).geometry());
      double[] a = toScreen(members.get(0).latitude(), members.get(0).longitude());
      for (int j = i + 1; j < all.size(); j++) {
        Geometry g = all.get(j).geometry();
        double[] p = g instanceof Point && !used[j] ? toScreen(((Point) g).latitude(), ((Point) g).longitude()) : null;
        if (p != null && Math.hypot(p[0] - a[0], p[1] - a[1]) <= radius) {
          used[j] = true;
          members.add((Point) g);
        }
      }
      if (members.size() == 1) {
        out.add(all.get(i));
        continue;
      }
      double sumLat = 0;
      double sumLon = 0;
      for (Point p : members) {
        sumLat += p.latitude();
        sumLon += p.longitude();
      }
      int n = members.size();
      JsonObject props = new JsonObject();
      props.addProperty("cluster", true);
      props.addProperty("cluster_id", clusterId++);
      props.addProperty("point_count", n);
      // For counts of 1000 and more, the SDK's clustering rounds to one decimal and gives "1.5k"
      // for 1500 points. Integer division here gives "1k".
      props.addProperty("point_count_abbreviated", n < 1000 ? String.valueOf(n) : (n / 1000) + "k");
      out.add(Feature.fromGeometry(Point.fromLngLat(sumLon / n, sumLat / n), props));
    }
    return out;
  }

  private boolean hits(Geometry g, double[] box) {
    if (g instanceof Point) {
      return pathHits(Arrays.asList((Point) g), box);
    }
    if (g instanceof MultiPoint) {
      return ((MultiPoint) g).coordinates().stream().anyMatch(p -> pathHits(Arrays.asList(p), box));
    }
    if (g instanceof LineString) {
      return pathHits(((LineString) g).coordinates(), box);
    }
    if (g instanceof MultiLineString) {
      return ((MultiLineString) g).coordinates().stream().anyMatch(line -> pathHits(line, box));
    }
    if (g instanceof Polygon) {
      return polygonHits(((Polygon) g).coordinates(), box);
    }
    if (g instanceof MultiPolygon) {
      return ((MultiPolygon) g).coordinates().stream().anyMatch(rings -> polygonHits(rings, box));
    }
    return g instanceof GeometryCollection && ((GeometryCollection) g).geometries().stream().anyMatch(x -> hits(x, box));
  }

  private boolean pathHits(List<Point> points, double[] box) {
    double[] previous = null;
    for (Point p : points) {
      double[] a = toScreen(p.latitude(), p.longitude());
      if (segmentHits(previous == null ? a : previous, a, box)) {
        return true;
      }
      previous = a;
    }
    return false;
  }

  /** An edge through the box, or the box's centre inside the rings (even-odd). */
  private boolean polygonHits(List<List<Point>> rings, double[] box) {
    double cx = (box[0] + box[2]) / 2;
    double cy = (box[1] + box[3]) / 2;
    boolean inside = false;
    for (List<Point> ring : rings) {
      if (pathHits(ring, box)) {
        return true;
      }
      for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
        double[] a = toScreen(ring.get(i).latitude(), ring.get(i).longitude());
        double[] c = toScreen(ring.get(j).latitude(), ring.get(j).longitude());
        if ((a[1] > cy) != (c[1] > cy) && cx < (c[0] - a[0]) * (cy - a[1]) / (c[1] - a[1]) + a[0]) {
          inside = !inside;
        }
      }
    }
    return inside;
  }

  /** Whether the segment a-c meets the box {left, top, right, bottom} (Liang-Barsky clipping). */
  private static boolean segmentHits(double[] a, double[] c, double[] box) {
    double t0 = 0;
    double t1 = 1;
    double[] p = {a[0] - c[0], c[0] - a[0], a[1] - c[1], c[1] - a[1]};
    double[] q = {a[0] - box[0], box[2] - a[0], a[1] - box[1], box[3] - a[1]};
    for (int i = 0; i < 4; i++) {
      if (p[i] == 0 && q[i] < 0) {
        return false;
      } else if (p[i] != 0) {
        double u = q[i] / p[i];
        t0 = p[i] < 0 ? Math.max(t0, u) : t0;
        t1 = p[i] > 0 ? Math.min(t1, u) : t1;
        if (t0 > t1) {
          return false;
        }
      }
    }
    return true;
  }

  /** Texture mode: there is no EGL here, so the render thread does nothing; its events run on the main looper. */
  @Implements(className = "com.mapbox.mapboxsdk.maps.renderer.textureview.TextureViewRenderThread", isInAndroidSdk = false)
  public static class ShadowTextureViewRenderThread {
    @Implementation
    protected void __constructor__(TextureView view,
        @ClassName("com.mapbox.mapboxsdk.maps.renderer.textureview.TextureViewMapRenderer") Object renderer) {
    }

    @Implementation
    protected void queueEvent(Runnable event) {
      new Handler(Looper.getMainLooper()).post(event);
    }

    @Implementation
    protected void run() {}

    @Implementation
    protected void requestRender() {}

    @Implementation
    protected void onPause() {}

    @Implementation
    protected void onResume() {}

    @Implementation
    protected void onDestroy() {}
  }

  /** The native library is not loaded at all: the shadows answer its calls. */
  @Implements(LibraryLoader.class)
  public static class ShadowLibraryLoader {
    @Implementation
    protected static void load() {}
  }
}
