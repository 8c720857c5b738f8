package com.zendelix.standin.mapbox;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter;
import com.mapbox.mapboxsdk.storage.FileSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native map snapshotter of Mapbox Maps SDK 9.2.1: "loads" the style (the
 * builder's sources, layers and images are handed over as usual) and delivers a plain bitmap of
 * the asked size times the pixel ratio, on the main thread. Nothing of the map is drawn.
 */
@Implements(MapSnapshotter.class)
public class ShadowMapSnapshotter {

  @RealObject
  private MapSnapshotter real;
  private float pixelRatio;
  private int width;
  private int height;
  private boolean showLogo;
  private boolean cancelled;

  @Implementation
  protected void nativeInitialize(MapSnapshotter self, FileSource fileSource, float ratio, int w, int h,
      String styleUrl, String styleJson, LatLngBounds region, CameraPosition position, boolean logo,
      String localIdeographFontFamily) {
    pixelRatio = ratio;
    width = w;
    height = h;
    showLogo = logo;
  }

  @Implementation
  protected void setSize(int w, int h) {
    width = w;
    height = h;
  }

  @Implementation
  protected void nativeStart() {
    cancelled = false;
    new Handler(Looper.getMainLooper()).post(() -> {
      if (cancelled) {
        return;
      }
      ReflectionHelpers.callInstanceMethod(real, "onDidFinishLoadingStyle");
      Bitmap bitmap = Bitmap.createBitmap(Math.round(width * pixelRatio), Math.round(height * pixelRatio),
          Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(0xFFEFEBE4);
      MapSnapshot snapshot = ReflectionHelpers.callConstructor(MapSnapshot.class, ClassParameter.from(long.class, 0L),
          ClassParameter.from(Bitmap.class, bitmap), ClassParameter.from(String[].class, new String[0]),
          ClassParameter.from(boolean.class, showLogo));
      ReflectionHelpers.callInstanceMethod(real, "onSnapshotReady", ClassParameter.from(MapSnapshot.class, snapshot));
    });
  }

  @Implementation
  protected void nativeCancel() { cancelled = true; }
}
