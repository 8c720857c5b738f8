/*
 * Shadows for OfflineManager and OfflineRegion share one static map of regions keyed by id. The
 * manager shadow adds entries and lists them, each wrapped in a new OfflineRegion built by
 * reflection. The region shadow finds its entry by the real object's id to report status, change
 * state or metadata, or delete it. Once an id is deleted, later calls on it report an error
 * through the callback.
 */
package com.zendelix.standin.mapbox;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionDefinition;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.storage.FileSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the offline database of Mapbox Maps SDK 9.2.1 (native OfflineManager /
 * OfflineRegion): regions with their definition, metadata and download state live in memory for
 * the run. Activating a download completes it at once, with the tile count of the region's tile
 * pyramid (zoom capped at 22); nothing is fetched, so sizes are 0.
 */
public final class OfflineShadows {

  private static final Map<Long, Region> REGIONS = Collections.synchronizedMap(new LinkedHashMap<>());
  private static long nextId = 1;

  private OfflineShadows() {
  }

  private static final class Region {
    final OfflineRegionDefinition definition;
    byte[] metadata;
    int state = OfflineRegion.STATE_INACTIVE;
    boolean complete;

    Region(OfflineRegionDefinition definition, byte[] metadata) {
      this.definition = definition;
      this.metadata = metadata;
    }
  }

  private static OfflineRegion region(long id, Region region, FileSource fileSource) {
    return ReflectionHelpers.callConstructor(OfflineRegion.class, ClassParameter.from(long.class, id),
        ClassParameter.from(FileSource.class, fileSource), ClassParameter.from(long.class, id),
        ClassParameter.from(OfflineRegionDefinition.class, region.definition),
        ClassParameter.from(byte[].class, region.metadata));
  }

  static long tileCount(OfflineRegionDefinition definition) {
    LatLngBounds b = definition.getBounds();
    long count = 0;
    for (int z = (int) Math.floor(definition.getMinZoom()); z <= Math.min(22, definition.getMaxZoom()); z++) {
      double n = Math.pow(2, z);
      long x = (long) Math.floor(Math.min(n - 1, (b.getLonEast() + 180) / 360 * n))
          - (long) Math.floor((b.getLonWest() + 180) / 360 * n) + 1;
      long y = (long) Math.floor(Math.min(n - 1, tileY(b.getLatSouth(), n))) - (long) Math.floor(tileY(b.getLatNorth(), n)) + 1;
      count += x * y;
    }
    return count;
  }

  private static double tileY(double lat, double n) {
    double r = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
    return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n;
  }

  @Implements(OfflineManager.class)
  public static class ShadowOfflineManager {

    @Implementation
    protected void listOfflineRegions(FileSource fileSource, OfflineManager.ListOfflineRegionsCallback callback) {
      List<OfflineRegion> list = new ArrayList<>();
      synchronized (REGIONS) { // the app lists from a worker thread
        for (Map.Entry<Long, Region> e : REGIONS.entrySet()) {
          list.add(region(e.getKey(), e.getValue(), fileSource));
        }
      }
      callback.onList(list.toArray(new OfflineRegion[0]));
    }

    @Implementation
    protected void createOfflineRegion(FileSource fileSource, OfflineRegionDefinition definition, byte[] metadata,
        OfflineManager.CreateOfflineRegionCallback callback) {
      long id = nextId++;
      Region region = new Region(definition, metadata);
      REGIONS.put(id, region);
      callback.onCreate(region(id, region, fileSource));
    }

    @Resetter
    public static void reset() {
      REGIONS.clear();
    }
  }

  @Implements(OfflineRegion.class)
  public static class ShadowOfflineRegion {
    @RealObject
    private OfflineRegion real;
    private OfflineRegion.OfflineRegionObserver observer;

    private Region stored() {
      return REGIONS.get(real.getID());
    }

    private OfflineRegionStatus status(Region region) {
      long tiles = region.complete ? tileCount(region.definition) : 0;
      return ReflectionHelpers.callConstructor(OfflineRegionStatus.class,
          ClassParameter.from(int.class, region.state), ClassParameter.from(long.class, tiles),
          ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, tiles),
          ClassParameter.from(long.class, 0L), ClassParameter.from(long.class, tileCount(region.definition)),
          ClassParameter.from(boolean.class, true));
    }

    @Implementation
    protected void setOfflineRegionObserver(OfflineRegion.OfflineRegionObserver regionObserver) { observer = regionObserver; }

    @Implementation
    protected void setOfflineRegionDownloadState(int state) {
      Region region = stored();
      if (region == null) {
        return;
      }
      region.state = state;
      // The SDK fetches tiles and reports progress in several status updates. Here one status,
      // already complete, goes out as soon as the state is set active.
      if (state == OfflineRegion.STATE_ACTIVE) {
        region.complete = true;
        if (observer != null) {
          observer.onStatusChanged(status(region));
        }
      }
    }

    @Implementation
    protected void getOfflineRegionStatus(OfflineRegion.OfflineRegionStatusCallback callback) {
      Region region = stored();
      if (region == null) {
        callback.onError("Region " + real.getID() + " not found");
      } else {
        callback.onStatus(status(region));
      }
    }

    @Implementation
    protected void deleteOfflineRegion(OfflineRegion.OfflineRegionDeleteCallback callback) {
      if (REGIONS.remove(real.getID()) == null) {
        callback.onError("Region " + real.getID() + " not found");
      } else {
        callback.onDelete();
      }
    }

    @Implementation
    protected void updateOfflineRegionMetadata(byte[] metadata, OfflineRegion.OfflineRegionUpdateMetadataCallback callback) {
      Region region = stored();
      if (region == null) {
        callback.onError("Region " + real.getID() + " not found");
      } else {
        region.metadata = metadata;
        callback.onUpdate(metadata);
      }
    }

    @Implementation
    protected void invalidateOfflineRegion(OfflineRegion.OfflineRegionInvalidateCallback callback) { callback.onInvalidate(); }
  }
}
