/*
 * Keeps the map's objects in eight insertion-ordered maps, one per kind of item, each pairing an
 * object with its optional map features, and rebuilds a MapTapResolver from them when they change.
 * Callers take a Builder from newBuilder, which snapshots the current ids under the shared lock.
 * They queue additions and removals on it, then call applyOnMainThread. applyBuilder then removes
 * entries by id, adds objects not yet held, and replaces the layer only if something changed.
 * Rendering, snippet lookup and tap resolution go to the current MapTapResolver under the same
 * lock.
 */
package com.zendelix.showcase.map.geojson;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.sdk.objects.Identifiable;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.framework.Logger;
import com.zendelix.showcase.map.style.MapStyle;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper to manage a {@link MapTapResolver} layer.
 */
public class SnippetLayerManager extends BaseLayerManager {

    /**
     * Each map keeps objects in the order they were first put, and that order is what the resolver
     * receives.
     */
    private final Map<OoiSnippet, List<MapFeature>> snippetItems = new LinkedHashMap<>();

    private final Map<OoiDetailed, List<MapFeature>> detailedItems = new LinkedHashMap<>();

    private final Map<Segment, List<MapFeature>> segmentItems = new LinkedHashMap<>();

    private final Map<OoiSnippet, List<MapFeature>> poiItems = new LinkedHashMap<>();

    private final Map<OoiSnippet, List<MapFeature>> eventItems = new LinkedHashMap<>();

    private final Map<OoiSnippet, List<MapFeature>> routeItems = new LinkedHashMap<>();

    private final Map<AvalancheReportSnippet, List<MapFeature>> avalancheItems = new LinkedHashMap<>();

    private final Map<OoiSnippet, List<MapFeature>> regionItems = new LinkedHashMap<>();

    @Override
    protected MapLayer createLayer(Context context) {
        return createOoiLayer(context);
    }

    /**
     * The arguments follow the MapTapResolver constructor order (routes, regions, events,
     * avalanches, POIs), which differs from the field order here. Swapping two maps of the same
     * type would still compile. The current layer, which may be null, is passed last.
     */
    protected MapTapResolver createOoiLayer(Context context) {
        return new MapTapResolver(context,
                snippetItems,
                detailedItems,
                segmentItems,
                routeItems,
                regionItems,
                eventItems,
                avalancheItems,
                poiItems,
                (MapTapResolver) getLayer());
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Removals run before additions. An object that the same builder both excludes by id and
     * re-adds therefore replaces the stored entry along with its features.
     */
    private void applyBuilder(Context context, Builder builder) {
        synchronized (getLock()) {
            long start = System.currentTimeMillis();

            boolean changed = false;
            // Every removal always runs; the | folds each result into changed without skipping the
            // maps after it.
            changed = removeMatching(snippetItems, builder.removeSnippetIds) | changed;
            changed = removeMatching(detailedItems, builder.removeDetailIds) | changed;
            changed = removeMatching(segmentItems, builder.removeSegmentIds) | changed;
            changed = removeMatching(poiItems, builder.removePoiIds) | changed;
            changed = removeMatching(eventItems, builder.removeEventIds) | changed;
            changed = removeMatching(routeItems, builder.removeRouteIds) | changed;
            changed = removeMatching(avalancheItems, builder.removeAvalancheIds) | changed;
            changed = removeMatching(regionItems, builder.removeRegionIds) | changed;

            boolean needsUpdate = false;
            // An object already held keeps its old feature list; a builder's addition replaces it
            // only if the same builder also removed it by id. Keys are matched with the objects'
            // equals, while removal matches getId(). The loops below follow the same rule.
            for (Map.Entry<OoiSnippet, List<MapFeature>> snippetEntry : builder.pendingSnippets.entrySet()) {
                if (!snippetItems.containsKey(snippetEntry.getKey())) {
                    needsUpdate = true;
                    snippetItems.put(snippetEntry.getKey(), snippetEntry.getValue());
                }
            }

            for (Map.Entry<OoiDetailed, List<MapFeature>> detailedEntry : builder.pendingDetails.entrySet()) {
                if (!detailedItems.containsKey(detailedEntry.getKey())) {
                    needsUpdate = true;
                    detailedItems.put(detailedEntry.getKey(), detailedEntry.getValue());
                }
            }

            for (Map.Entry<Segment, List<MapFeature>> segmentEntry : builder.pendingSegments.entrySet()) {
                if (!segmentItems.containsKey(segmentEntry.getKey())) {
                    needsUpdate = true;
                    segmentItems.put(segmentEntry.getKey(), segmentEntry.getValue());
                }
            }

            for (Map.Entry<OoiSnippet, List<MapFeature>> segmentEntry : builder.pendingRoutes.entrySet()) {
                if (!routeItems.containsKey(segmentEntry.getKey())) {
                    needsUpdate = true;
                    routeItems.put(segmentEntry.getKey(), segmentEntry.getValue());
                }
            }

            for (Map.Entry<OoiSnippet, List<MapFeature>> segmentEntry : builder.pendingPois.entrySet()) {
                if (!poiItems.containsKey(segmentEntry.getKey())) {
                    needsUpdate = true;
                    poiItems.put(segmentEntry.getKey(), segmentEntry.getValue());
                }
            }

            for (Map.Entry<OoiSnippet, List<MapFeature>> segmentEntry : builder.pendingEvents.entrySet()) {
                if (!eventItems.containsKey(segmentEntry.getKey())) {
                    needsUpdate = true;
                    eventItems.put(segmentEntry.getKey(), segmentEntry.getValue());
                }
            }

            for (Map.Entry<AvalancheReportSnippet, List<MapFeature>> segmentEntry : builder.pendingAvalanches.entrySet()) {
                if (!avalancheItems.containsKey(segmentEntry.getKey())) {
                    needsUpdate = true;
                    avalancheItems.put(segmentEntry.getKey(), segmentEntry.getValue());
                }
            }

            for (Map.Entry<OoiSnippet, List<MapFeature>> regionEntry : builder.pendingRegions.entrySet()) {
                if (!regionItems.containsKey(regionEntry.getKey())) {
                    needsUpdate = true;
                    regionItems.put(regionEntry.getKey(), regionEntry.getValue());
                }
            }

            // A new resolver is built only when something was removed or added, so a builder with
            // no effective changes leaves the layer untouched.
            if (changed || needsUpdate) {
                setLayer(createOoiLayer(context));
            }

            Logger.debug(getClass().getName(), "apply() took " + (System.currentTimeMillis() - start));
        }
    }

    /**
     * Does nothing while there is no layer or it is not ready; such calls are dropped, not queued.
     */
    @Override
    public void updateLayers(@Nullable Fragment callback, @NonNull MapStyle mapStyle,
            @NonNull MapboxMap mapboxMap, @Nullable UpdateRequest request) {
        synchronized (getLock()) {
            MapTapResolver layer = (MapTapResolver) getLayer();
            if (layer != null && layer.isReady()) {
                layer.updateLayers(callback, mapStyle, mapboxMap, request);
            }
        }
    }

    /**
     * Returns null when no layer has been created.
     */
    @Nullable
    public List<OoiSnippet> getSnippets() {
        synchronized (getLock()) {
            MapTapResolver layer = (MapTapResolver) getLayer();
            return layer != null ? layer.getSnippets() : null;
        }
    }

    @Nullable
    public OoiSnippet getSnippet(@Nullable String snippetId) {
        synchronized (getLock()) {
            MapTapResolver layer = (MapTapResolver) getLayer();
            return layer != null ? layer.findSnippetById(snippetId) : null;
        }
    }

    /**
     * Same as the three-argument form with ignoreDraggables set to false.
     */
    @Nullable
    public TapResult findSnippetAt(@Nullable MapboxMap context,
            @Nullable LatLng target) {
        return findSnippetAt(context, target, false);
    }

    @Nullable
    public TapResult findSnippetAt(@Nullable MapboxMap context,
            @Nullable LatLng target, boolean ignoreDraggables) {
        synchronized (getLock()) {
            MapTapResolver layer = (MapTapResolver) getLayer();
            return layer != null ? layer.resolveTap(context, target, ignoreDraggables) : null;
        }
    }

    /**
     * Removes every key whose getId() is in ids through the key set's iterator, which allows
     * removal during the walk. Returns true if at least one key was removed.
     */
    private static <T extends Identifiable> boolean removeMatching(
            Map<T, ?> collection, Set<String> ids) {
        boolean removed = false;

        for (Iterator<T> it = collection.keySet().iterator(); it.hasNext(); ) {
            T entry = it.next();
            if (ids.contains(entry.getId())) {
                removed = true;
                it.remove();
            }
        }

        return removed;
    }

    /**
     * Collects changes against a snapshot of the manager's ids taken at construction; nothing
     * reaches the manager until applyOnMainThread. Its own collections are not guarded by the
     * lock, so fill one builder from one thread.
     */
    public static class Builder {

        private final SnippetLayerManager mTarget;

        // initial ids

        private final Set<String> mInitialSnippetIds;
        /**
         * These sets and mInitialSnippetIds hold the ids the manager had when the builder was
         * made. The Collection forms of the exclude methods mark every one of these that is not
         * listed.
         */
        private final Set<String> mInitialDetailIds;
        private final Set<String> mInitialSegmentIds;
        private final Set<String> mInitialPoiIds;
        private final Set<String> mInitialEventsIds;
        private final Set<String> mInitialRoutesIds;
        private final Set<String> mInitialAvalancheIds;
        private final Set<String> mInitialRegionIds;

        // in-progress options

        private final Map<OoiSnippet, List<MapFeature>> pendingSnippets;
        /**
         * Objects to add, one map per kind, together with pendingSnippets; the add methods keep
         * each object at the position of its latest add.
         */
        private final Map<OoiDetailed, List<MapFeature>> pendingDetails;
        private final Map<Segment, List<MapFeature>> pendingSegments;
        private final Map<OoiSnippet, List<MapFeature>> pendingPois;
        private final Map<OoiSnippet, List<MapFeature>> pendingEvents;
        private final Map<OoiSnippet, List<MapFeature>> pendingRoutes;
        private final Map<AvalancheReportSnippet, List<MapFeature>> pendingAvalanches;
        private final Map<OoiSnippet, List<MapFeature>> pendingRegions;

        /**
         * Ids to drop from the matching manager map. Both the keep-list exclude methods and the
         * single-id exclude methods fill them.
         */
        private final Set<String> removeSnippetIds;
        private final Set<String> removeDetailIds;
        private final Set<String> removeSegmentIds;
        private final Set<String> removePoiIds;
        private final Set<String> removeEventIds;
        private final Set<String> removeRouteIds;
        private final Set<String> removeAvalancheIds;
        private final Set<String> removeRegionIds;

        protected Builder(SnippetLayerManager target) {
            mTarget = target;

            synchronized (mTarget.getLock()) {
                // Taken under the manager's lock so all eight id sets describe one state. Items
                // the manager gains later are not in them, so the keep-list methods cannot remove
                // those items.
                mInitialSnippetIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(mTarget.snippetItems.keySet()));
                mInitialDetailIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(mTarget.detailedItems.keySet()));
                mInitialSegmentIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(mTarget.segmentItems.keySet()));
                mInitialPoiIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(mTarget.poiItems.keySet()));
                mInitialEventsIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(mTarget.eventItems.keySet()));
                mInitialRoutesIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(mTarget.routeItems.keySet()));
                mInitialAvalancheIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(mTarget.avalancheItems.keySet()));
                mInitialRegionIds = CollectionUtils.asIdSet(CollectionUtils.safeCopy(mTarget.regionItems.keySet()));
            }

            // Collections for 'in-progress' additions
            pendingSnippets = new LinkedHashMap<>();
            pendingDetails = new LinkedHashMap<>();
            pendingSegments = new LinkedHashMap<>();
            pendingPois = new LinkedHashMap<>();
            pendingEvents = new LinkedHashMap<>();
            pendingRoutes = new LinkedHashMap<>();
            pendingAvalanches = new LinkedHashMap<>();
            pendingRegions = new LinkedHashMap<>();

            // Collections for 'in-progress' removals
            removeSnippetIds = new LinkedHashSet<>();
            removeDetailIds = new LinkedHashSet<>();
            removeSegmentIds = new LinkedHashSet<>();
            removeEventIds = new LinkedHashSet<>();
            removePoiIds = new LinkedHashSet<>();
            removeRouteIds = new LinkedHashSet<>();
            removeAvalancheIds = new LinkedHashSet<>();
            removeRegionIds = new LinkedHashSet<>();
        }

        /**
         * The no-argument varargs calls mark every snapshot snippet, detail and segment for
         * removal, so after apply those three maps hold only what this builder added. Routes,
         * POIs, events, avalanches and regions stay as they were. Example: the manager holds
         * snippets a and b and the builder adds b and c; apply then leaves b and c, with b's
         * features from the builder.
         */
        @NonNull
        public Builder build() {
            excludeSnippetIds();
            excludeDetailIds();
            excludeSegmentIds();
            return this;
        }

        /**
         * Treats ids as a keep-list: every snapshot id not in ids is marked for removal, and ids
         * outside the snapshot are ignored. Example: snapshot {a,b,c} with ids {b,d} marks a and
         * c. Calls add up, so keeping x in one call and y in another removes both.
         */
        @NonNull
        public Builder excludeSnippetIds(@NonNull Collection<String> ids) {
            CollectionUtils.removeNulls(ids);

            Set<String> snippetIdsToBeRemoved = new HashSet<>(mInitialSnippetIds);
            snippetIdsToBeRemoved.removeAll(ids);
            removeSnippetIds.addAll(snippetIdsToBeRemoved);

            return this;
        }

        /**
         * A null or empty array becomes an empty keep-list, which marks every snapshot snippet id
         * for removal.
         */
        @NonNull
        public Builder excludeSnippetIds(@NonNull String... ids) {
            return excludeSnippetIds(ids != null && ids.length > 0 ? new HashSet<>(Arrays.asList(ids)) : new HashSet<>());
        }

        /**
         * Same keep-list rule as excludeSnippetIds, applied to the detail snapshot.
         */
        @NonNull
        public Builder excludeDetailIds(@NonNull Collection<String> ids) {
            CollectionUtils.removeNulls(ids);

            Set<String> detailIdsToBeRemoved = new HashSet<>(mInitialDetailIds);
            detailIdsToBeRemoved.removeAll(ids);
            removeDetailIds.addAll(detailIdsToBeRemoved);

            return this;
        }

        @NonNull
        public Builder excludeDetailIds(@NonNull String... ids) {
            return excludeDetailIds(ids != null && ids.length > 0 ? new HashSet<>(Arrays.asList(ids)) : new HashSet<>());
        }

        @NonNull
        public Builder excludeSegmentIds(@NonNull Collection<String> ids) {
            CollectionUtils.removeNulls(ids);

            Set<String> segmentIdsToBeRemoved = new HashSet<>(mInitialSegmentIds);
            segmentIdsToBeRemoved.removeAll(ids);
            removeSegmentIds.addAll(segmentIdsToBeRemoved);

            return this;
        }

        @NonNull
        public Builder excludeSegmentIds(@NonNull String... ids) {
            return excludeSegmentIds(ids != null && ids.length > 0 ? new HashSet<>(Arrays.asList(ids)) : new HashSet<>());
        }

        @NonNull
        public Builder excludeRouteIds(@NonNull Collection<String> ids) {
            CollectionUtils.removeNulls(ids);

            Set<String> segmentIdsToBeRemoved = new HashSet<>(mInitialRoutesIds);
            segmentIdsToBeRemoved.removeAll(ids);
            removeRouteIds.addAll(segmentIdsToBeRemoved);

            return this;
        }

        @NonNull
        public Builder excludeRouteIds(@NonNull String... ids) {
            return excludeRouteIds(ids != null && ids.length > 0 ? new HashSet<>(Arrays.asList(ids)) : new HashSet<>());
        }

        @NonNull
        public Builder excludePoiIds(@NonNull Collection<String> ids) {
            CollectionUtils.removeNulls(ids);

            Set<String> poiIdsToBeRemoved = new HashSet<>(mInitialPoiIds);
            poiIdsToBeRemoved.removeAll(ids);
            removePoiIds.addAll(poiIdsToBeRemoved);

            return this;
        }

        @NonNull
        public Builder excludePoiIds(@NonNull String... ids) {
            return excludePoiIds(ids != null && ids.length > 0 ? new HashSet<>(Arrays.asList(ids)) : new HashSet<>());
        }

        /**
         * Same keep-list rule, applied to the avalanche snapshot.
         */
        @NonNull
        public Builder excludeAvalancheIds(@NonNull Collection<String> ids) {
            CollectionUtils.removeNulls(ids);

            Set<String> poiIdsToBeRemoved = new HashSet<>(mInitialAvalancheIds);
            poiIdsToBeRemoved.removeAll(ids);
            removeAvalancheIds.addAll(poiIdsToBeRemoved);

            return this;
        }

        @NonNull
        public Builder excludeAvalancheIds(@NonNull String... ids) {
            return excludeAvalancheIds(ids != null && ids.length > 0 ? new HashSet<>(Arrays.asList(ids)) : new HashSet<>());
        }

        @NonNull
        public Builder excludeRegionIds(@NonNull Collection<String> ids) {
            CollectionUtils.removeNulls(ids);

            Set<String> regionIdsToBeRemoved = new HashSet<>(mInitialRegionIds);
            regionIdsToBeRemoved.removeAll(ids);
            removeRegionIds.addAll(regionIdsToBeRemoved);

            return this;
        }

        @NonNull
        public Builder excludeRegionIds(@NonNull String... ids) {
            return excludeRegionIds(ids != null && ids.length > 0 ? new HashSet<>(Arrays.asList(ids)) : new HashSet<>());
        }

        /**
         * A LinkedHashMap keeps an existing key at its old position on put, which is why the entry
         * is removed first. The new feature list, possibly null, replaces any earlier one.
         */
        @NonNull
        public Builder addSnippet(@NonNull OoiSnippet ooiSnippet, @Nullable List<MapFeature> mapFeatures) {
            pendingSnippets.remove(ooiSnippet); // Ensure this object is always the last one in the collection
            pendingSnippets.put(ooiSnippet, mapFeatures);
            return this;
        }

        @NonNull
        public Builder addSnippet(@NonNull OoiSnippet ooiSnippet) {
            return addSnippet(ooiSnippet, null);
        }

        /**
         * Each snippet is added without features. A snippet listed twice ends up at the position
         * of its last occurrence.
         */
        @NonNull
        public Builder addSnippets(@NonNull List<OoiSnippet> ooiSnippets) {
            for (OoiSnippet ooiSnippet : ooiSnippets) {
                addSnippet(ooiSnippet);
            }
            return this;
        }

        @NonNull
        public Builder excludeSnippet(@NonNull OoiSnippet ooiSnippet) {
            return excludeSnippetId(ooiSnippet.getId());
        }

        /**
         * Unlike excludeSnippetIds, marks only this id for removal. A null id is ignored, and an
         * id the manager does not hold has no effect at apply.
         */
        @NonNull
        public Builder excludeSnippetId(@Nullable String ooiSnippetId) {
            if (ooiSnippetId != null) {
                removeSnippetIds.add(ooiSnippetId);
            }
            return this;
        }

        @NonNull
        public Builder addDetailed(@NonNull OoiDetailed detailedOoi, @Nullable List<MapFeature> mapFeatures) {
            pendingDetails.remove(detailedOoi); // Ensure this object is always the last one in the collection
            pendingDetails.put(detailedOoi, mapFeatures);
            return this;
        }

        @NonNull
        public Builder addDetailed(@NonNull OoiDetailed detailedOoi) {
            return addDetailed(detailedOoi, null);
        }

        @NonNull
        public Builder excludeDetailId(@Nullable String ooiDetailedId) {
            if (ooiDetailedId != null) {
                removeDetailIds.add(ooiDetailedId);
            }
            return this;
        }

        @NonNull
        public Builder addSegment(@NonNull Segment segment, @Nullable List<MapFeature> mapFeatures) {
            pendingSegments.remove(segment); // Ensure this object is always the last one in the collection
            pendingSegments.put(segment, mapFeatures);
            return this;
        }

        @NonNull
        public Builder addPoi(@NonNull OoiSnippet ooiSnippet, @Nullable List<MapFeature> mapFeatures) {
            pendingPois.remove(ooiSnippet); // Ensure this object is always the last one in the collection
            pendingPois.put(ooiSnippet, mapFeatures);
            return this;
        }

        @NonNull
        public Builder addEvent(@NonNull OoiSnippet ooiSnippet, @Nullable List<MapFeature> mapFeatures) {
            pendingEvents.remove(ooiSnippet); // Ensure this object is always the last one in the collection
            pendingEvents.put(ooiSnippet, mapFeatures);
            return this;
        }

        @NonNull
        public Builder addEvent(@NonNull OoiSnippet ooiSnippet) {
            return addEvent(ooiSnippet, null);
        }

        /**
         * Goes through the event's id, so events are removed by id like every other kind.
         */
        @NonNull
        public Builder excludeEvent(@NonNull OoiSnippet ooiSnippet) {
            return excludeEventId(ooiSnippet.getId());
        }

        @NonNull
        public Builder excludeEventId(@Nullable String ooiSnippetId) {
            if (ooiSnippetId != null) {
                removeEventIds.add(ooiSnippetId);
            }
            return this;
        }

        @NonNull
        public Builder addRoute(@NonNull OoiSnippet ooiSnippet, @Nullable List<MapFeature> mapFeatures) {
            pendingRoutes.remove(ooiSnippet); // Ensure this object is always the last one in the collection
            pendingRoutes.put(ooiSnippet, mapFeatures);
            return this;
        }

        @NonNull
        public Builder addAvalanche(@NonNull AvalancheReportSnippet ooiSnippet, @Nullable List<MapFeature> mapFeatures) {
            pendingAvalanches.remove(ooiSnippet); // Ensure this object is always the last one in the collection
            pendingAvalanches.put(ooiSnippet, mapFeatures);
            return this;
        }

        @NonNull
        public Builder addRegion(@NonNull OoiSnippet ooiSnippet, @Nullable List<MapFeature> mapFeatures) {
            pendingRegions.remove(ooiSnippet); // Ensure this object is always the last one in the collection
            pendingRegions.put(ooiSnippet, mapFeatures);
            return this;
        }

        /**
         * On the main thread the changes are applied before this returns. From any other thread
         * they are posted and applied later, so the builder must not be changed until then and the
         * layer may not yet be updated on return. caller is used only in the log line.
         */
        public void applyOnMainThread(@NonNull Context context, @NonNull String caller) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();

                    mTarget.applyBuilder(context, Builder.this);

                    // getClass() here is the anonymous Runnable's class, not the manager's.
                    Logger.debug(getClass().getName(), "mTarget.apply() called from " + caller + " took " + (System.currentTimeMillis() - start));
                }
            };

            if (Looper.getMainLooper() == Looper.myLooper()) {
                // In main thread -> just run
                r.run();
            } else {
                // Otherwise post to the main thread
                new Handler(Looper.getMainLooper()).post(r);
            }
        }
    }

}
