package com.zendelix.standin.mapbox;

import static com.mapbox.mapboxsdk.style.expressions.Expression.eq;
import static com.mapbox.mapboxsdk.style.expressions.Expression.get;
import static com.mapbox.mapboxsdk.style.expressions.Expression.literal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The map code's round trips through the renderer stand-in (stubs/robolectric). */
@RunWith(RobolectricTestRunner.class)
public class MapboxStandInTest {

    private static final LatLng HUT = new LatLng(47.5, 11.2);

    private MapView mapView;
    private MapboxMap map;
    private Style style;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        Mapbox.getInstance(RuntimeEnvironment.getApplication(), "test-token");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mapView = new MapView(activity);
        activity.setContentView(mapView);
        mapView.onCreate(null);
        mapView.onStart();
        mapView.getMapAsync(m -> map = m);
        idle();
        Feature hut = Feature.fromGeometry(Point.fromLngLat(HUT.getLongitude(), HUT.getLatitude()));
        hut.addStringProperty("kind", "hut");
        Feature trail = Feature.fromGeometry(LineString.fromLngLats(Arrays.asList(
                Point.fromLngLat(11.0, 47.4), Point.fromLngLat(11.1, 47.4))));
        map.setStyle(new Style.Builder().fromUri("https://maps.example/style.json")
                .withSource(new GeoJsonSource("content", FeatureCollection.fromFeatures(new Feature[] {hut, trail})))
                .withLayer(new LineLayer("trails", "content").withProperties(PropertyFactory.lineWidth(4f)))
                .withLayer(new SymbolLayer("huts", "content").withFilter(eq(get("kind"), literal("hut")))),
                s -> style = s);
        idle();
    }

    @Test
    public void styleKeepsSourcesLayersAndImages() {
        assertNotNull(style);
        assertTrue(style.isFullyLoaded());
        assertEquals("https://maps.example/style.json", style.getUri());
        style.addLayerBelow(new SymbolLayer("labels", "content"), "huts");
        style.getLayer("trails").setProperties(PropertyFactory.visibility("none"));
        style.addImage("marker", Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888));

        List<String> ids = new ArrayList<>();
        style.getLayers().forEach(layer -> ids.add(layer.getId()));
        assertEquals(Arrays.asList("trails", "labels", "huts"), ids);
        assertEquals("none", style.getLayer("trails").getVisibility().getValue());
        assertEquals(eq(get("kind"), literal("hut")).toString(), ((SymbolLayer) style.getLayer("huts")).getFilter().toString());
        assertEquals("content", ((GeoJsonSource) style.getSource("content")).getId());
        assertEquals(24, style.getImage("marker").getWidth());
    }

    @Test
    public void cameraMovesAndProjectsWithWebMercator() {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(HUT, 12));
        PointF centre = map.getProjection().toScreenLocation(HUT);
        assertEquals(mapView.getWidth() / 2f, centre.x, 0.01);
        assertEquals(mapView.getHeight() / 2f, centre.y, 0.01);
        // 512 px world tiles: 0.1 degree east at zoom 12 lies 0.1 / 360 * 512 * 2^12 px to the right
        PointF east = map.getProjection().toScreenLocation(new LatLng(47.5, 11.3));
        assertEquals(0.1 / 360 * 512 * 4096, east.x - centre.x, 0.01);
        LatLng back = map.getProjection().fromScreenLocation(new PointF(10, 20));
        PointF again = map.getProjection().toScreenLocation(back);
        assertEquals(10, again.x, 0.001);
        assertEquals(20, again.y, 0.001);

        LatLngBounds bounds = LatLngBounds.from(47.6, 11.4, 47.3, 10.9);
        boolean[] finished = new boolean[1];
        map.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30), 300, new MapboxMap.CancelableCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onFinish() {
                finished[0] = true;
            }
        });
        idle();
        assertTrue(finished[0]);
        PointF ne = map.getProjection().toScreenLocation(bounds.getNorthEast());
        PointF sw = map.getProjection().toScreenLocation(bounds.getSouthWest());
        assertTrue(sw.x >= 29.9 && ne.x <= mapView.getWidth() - 29.9 && ne.y >= 29.9 && sw.y <= mapView.getHeight() - 29.9);
        assertTrue(Math.abs(sw.x - 30) < 0.1 || Math.abs(ne.y - 30) < 0.1);
        assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(bounds));
    }

    @Test
    public void queryRenderedFeaturesHitsFeaturesUnderThePoint() {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(HUT, 9));
        PointF hut = map.getProjection().toScreenLocation(HUT);
        List<Feature> hits = map.queryRenderedFeatures(hut);
        assertEquals(1, hits.size());
        assertEquals("hut", hits.get(0).getStringProperty("kind"));
        assertEquals(0, map.queryRenderedFeatures(new PointF(hut.x + 40, hut.y)).size());
        assertEquals(0, map.queryRenderedFeatures(hut, "trails").size());

        PointF trail = map.getProjection().toScreenLocation(new LatLng(47.4, 11.05));
        assertEquals("LineString", map.queryRenderedFeatures(new PointF(trail.x, trail.y + 1), "trails").get(0).geometry().type());
        style.getLayer("trails").setProperties(PropertyFactory.visibility("none"));
        assertEquals(0, map.queryRenderedFeatures(trail).size());
    }

    @Test
    public void offlineRegionsAreCreatedListedAndDeleted() {
        OfflineManager manager = OfflineManager.getInstance(RuntimeEnvironment.getApplication());
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                "https://maps.example/style.json", LatLngBounds.from(47.6, 11.4, 47.3, 10.9), 10, 12, 1f);
        OfflineRegion[] created = new OfflineRegion[1];
        manager.createOfflineRegion(definition, "{\"name\":\"Karwendel\"}".getBytes(StandardCharsets.UTF_8),
                new OfflineManager.CreateOfflineRegionCallback() {
                    @Override
                    public void onCreate(OfflineRegion region) {
                        created[0] = region;
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
        idle();
        OfflineRegionStatus[] status = new OfflineRegionStatus[1];
        created[0].setObserver(new OfflineRegion.OfflineRegionObserver() {
            @Override
            public void onStatusChanged(OfflineRegionStatus s) {
                status[0] = s;
            }

            @Override
            public void onError(OfflineRegionError error) {
            }

            @Override
            public void mapboxTileCountLimitExceeded(long limit) {
            }
        });
        created[0].setDownloadState(OfflineRegion.STATE_ACTIVE);
        idle();
        assertTrue(status[0].isComplete());

        assertEquals("{\"name\":\"Karwendel\"}", new String(list(manager)[0].getMetadata(), StandardCharsets.UTF_8));
        list(manager)[0].delete(new OfflineRegion.OfflineRegionDeleteCallback() {
            @Override
            public void onDelete() {
            }

            @Override
            public void onError(String error) {
            }
        });
        idle();
        assertEquals(0, list(manager).length);
    }

    private static OfflineRegion[] list(OfflineManager manager) {
        OfflineRegion[][] regions = new OfflineRegion[1][];
        manager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                regions[0] = offlineRegions;
            }

            @Override
            public void onError(String error) {
            }
        });
        idle();
        return regions[0];
    }

    @Test
    public void snapshotterDeliversABitmapOfTheAskedSize() {
        MapSnapshotter.Options options = new MapSnapshotter.Options(256, 512)
                .withStyle("https://maps.example/style.json").withRegion(LatLngBounds.from(47.6, 11.4, 47.3, 10.9));
        Bitmap[] bitmap = new Bitmap[1];
        new MapSnapshotter(RuntimeEnvironment.getApplication(), options).start(snapshot -> bitmap[0] = snapshot.getBitmap());
        idle();
        assertEquals(256, bitmap[0].getWidth());
        assertEquals(512, bitmap[0].getHeight());
    }
}
