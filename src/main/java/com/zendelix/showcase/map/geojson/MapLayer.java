package com.zendelix.showcase.map.geojson;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.zendelix.showcase.map.style.MapStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * One immutable set of map features. {@link #prepare} builds them (off the main thread),
 * {@link #updateLayers} writes them into the map's GeoJSON sources, merged with the features that
 * the other layer managers of the same map have put there.
 */
public abstract class MapLayer {

    /**
     * Per map: what each layer manager shows, so that managers sharing a source don't wipe each
     * other's features.
     */
    private static final Map<MapboxMap, Map<Object, Set<MapFeature>>> SHOWN = new WeakHashMap<>();

    @Nullable
    private volatile Set<MapFeature> features;

    @Nullable
    private Context context;

    @Nullable
    private Object owner;

    protected MapLayer(@Nullable MapLayer parent) {
        if (parent != null) {
            context = parent.context;
        }
    }

    @NonNull
    protected abstract Set<MapFeature> buildFeatures(@NonNull Context context);

    void setOwner(Object owner) {
        this.owner = owner;
    }

    public boolean isReady() {
        return features != null;
    }

    void prepare(@NonNull Context context) {
        this.context = context.getApplicationContext();
        if (features == null) {
            features = Collections.unmodifiableSet(new LinkedHashSet<>(buildFeatures(context)));
        }
    }

    @NonNull
    public Set<MapFeature> getFeatures() {
        Set<MapFeature> built = features;
        return built != null ? built : Collections.emptySet();
    }

    /**
     * Writes this layer's features into the map's style (sources, layers and marker images are
     * created as needed); nothing happens before the style is loaded.
     */
    public void updateLayers(@Nullable Fragment callback, @NonNull MapStyle mapStyle,
            @NonNull MapboxMap mapboxMap, @Nullable UpdateRequest request) {
        Style style = mapboxMap.getStyle();
        Context ctx = callback != null && callback.getContext() != null ? callback.getContext() : context;
        if (style == null || !style.isFullyLoaded() || ctx == null) {
            return;
        }
        Map<Object, Set<MapFeature>> shown;
        synchronized (SHOWN) {
            shown = SHOWN.get(mapboxMap);
            if (shown == null) {
                shown = new java.util.LinkedHashMap<>();
                SHOWN.put(mapboxMap, shown);
            }
            shown.put(owner != null ? owner : this, getFeatures());
        }
        render(ctx, style, shown.values());
        if (request != null && request.onUpdated != null) {
            request.onUpdated.run();
        }
    }

    private static void render(Context context, Style style, Iterable<Set<MapFeature>> featureSets) {
        Map<GeoJsonSourceType, List<Feature>> bySource = new EnumMap<>(GeoJsonSourceType.class);
        Set<GeoJsonSourceType> used = EnumSet.noneOf(GeoJsonSourceType.class);
        for (GeoJsonSourceType type : GeoJsonSourceType.values()) {
            if (style.getSource(type.getSourceId()) != null) {
                used.add(type);
            }
        }
        for (Set<MapFeature> set : featureSets) {
            for (MapFeature feature : set) {
                used.add(feature.getSourceType());
                List<Feature> list = bySource.get(feature.getSourceType());
                if (list == null) {
                    list = new ArrayList<>();
                    bySource.put(feature.getSourceType(), list);
                }
                list.add(feature.toFeature());
                String symbol = feature.getMarkerSymbol();
                if (symbol != null && style.getImage(symbol) == null) {
                    style.addImage(symbol, MarkerBitmapFactory.createMarkerBitmap(context, parseColor(feature.getIconColor())));
                }
            }
        }
        // image icons are laid above the map icons' layer, so that one is made first
        if (used.contains(GeoJsonSourceType.GEOJSON_IMAGE_ICONS)) {
            used.add(GeoJsonSourceType.GEOJSON_MAP_ICONS);
        }
        for (GeoJsonSourceType type : used) {
            GeoJsonSource source = sourceFor(type, style);
            List<Feature> list = bySource.get(type);
            source.setGeoJson(FeatureCollection.fromFeatures(list != null ? list : new ArrayList<>()));
        }
    }

    /**
     * The source of the type, made with its layer when missing: image types as GeoJsonSourceType
     * sets them up, the marker source clustered with a symbol layer, the others with a line layer
     * coloured by the features' "color" and "opacity".
     */
    private static GeoJsonSource sourceFor(GeoJsonSourceType type, Style style) {
        GeoJsonSource source = type.setupSource(style);
        if (source != null) {
            return source;
        }
        source = style.getSourceAs(type.getSourceId());
        if (source == null) {
            String id = type.getSourceId();
            if (type == GeoJsonSourceType.GEOJSON_MAP_ICONS) {
                source = new GeoJsonSource(id, new GeoJsonOptions().withCluster(true).withClusterRadius(40));
                style.addSource(source);
                style.addLayer(new SymbolLayer(id, id).withProperties(
                        PropertyFactory.iconImage("{marker-symbol}"),
                        PropertyFactory.iconAllowOverlap(true)));
            } else {
                source = new GeoJsonSource(id);
                style.addSource(source);
                style.addLayer(new LineLayer(id, id).withProperties(
                        PropertyFactory.lineColor(Expression.get("color")),
                        PropertyFactory.lineOpacity(Expression.get("opacity")),
                        PropertyFactory.lineWidth(4f)));
            }
        }
        return source;
    }

    private static int parseColor(@Nullable String color) {
        try {
            return color != null ? Color.parseColor(color) : Color.GRAY;
        } catch (IllegalArgumentException e) {
            return Color.GRAY;
        }
    }
}
