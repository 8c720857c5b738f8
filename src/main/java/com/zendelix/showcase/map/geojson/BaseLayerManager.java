package com.zendelix.showcase.map.geojson;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.showcase.map.style.MapStyle;

/**
 * Holds the current {@link MapLayer} of one kind of map content. A new layer is made by
 * {@link #createLayer}, its features are built off the main thread by {@link #prepareLayers}, and
 * {@link #updateLayers} puts them into the map.
 */
public abstract class BaseLayerManager {

    private final Object lock = new Object();

    @Nullable
    private MapLayer layer;

    protected abstract MapLayer createLayer(Context context);

    protected Object getLock() {
        return lock;
    }

    @Nullable
    protected MapLayer getLayer() {
        return layer;
    }

    protected void setLayer(@Nullable MapLayer layer) {
        synchronized (lock) {
            if (layer != null) {
                layer.setOwner(this);
            }
            this.layer = layer;
        }
    }

    /**
     * Builds the features of the current layer (creating it first if there is none); may run on
     * any thread.
     */
    public void prepareLayers(@NonNull Context context) {
        MapLayer current;
        synchronized (lock) {
            if (layer == null) {
                setLayer(createLayer(context));
            }
            current = layer;
        }
        current.prepare(context);
    }

    /**
     * True while the current layer's features are built (or there is no layer yet to build).
     */
    protected boolean isPrepared() {
        synchronized (lock) {
            return layer == null || layer.isReady();
        }
    }

    public void updateLayers(@Nullable Fragment callback, @NonNull MapStyle mapStyle,
            @NonNull MapboxMap mapboxMap, @Nullable UpdateRequest request) {
        synchronized (lock) {
            if (layer != null && layer.isReady()) {
                layer.updateLayers(callback, mapStyle, mapboxMap, request);
            }
        }
    }
}
