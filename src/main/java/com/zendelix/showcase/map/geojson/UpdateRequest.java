package com.zendelix.showcase.map.geojson;

import androidx.annotation.Nullable;

/**
 * Options of one layer update: a callback run once the features are in the map's sources.
 */
public final class UpdateRequest {

    @Nullable
    final Runnable onUpdated;

    public UpdateRequest(@Nullable Runnable onUpdated) {
        this.onUpdated = onUpdated;
    }
}
