package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's offline maps (with the devices that hold their data).
 */
public class OfflineMapsRepository extends Repository<OfflineMap> {

    /** Which offline map covers which of the user's objects. */
    public static class OfflineIdCollection {
        private final Map<String, String> mMapIds = new HashMap<>();

        /** The id of the offline map that covers the object with this (local or backend) id, or null. */
        public String getMapId(String ooiId) {
            return mMapIds.get(ooiId);
        }
    }

    public OfflineMapsRepository(OAX oa) {
        super(oa, Type.OFFLINE_MAPS);
    }

    public BaseRequest<List<OfflineMap>> loadOfflineMaps() {
        return block(() -> loadAll(new RepositoryQuery(getType())));
    }

    /** The map saved for an object, and the maps among offlineMaps whose bounding boxes hold the point of each own object. */
    public BaseRequest<OfflineIdCollection> loadOfflineIdCollection(List<OfflineMap> offlineMaps) {
        return block(() -> {
            OfflineIdCollection collection = new OfflineIdCollection();
            for (OfflineMap map : offlineMaps) {
                if (map.getOoiId() != null) collection.mMapIds.put(map.getOoiId(), map.getId());
            }
            RepositoryManager manager = RepositoryManager.instance(getOA().getContext());
            for (Repository<?> repository : manager.ownRepositories()) {
                for (SyncObject o : repository.query(new RepositoryQuery(repository.getType()))) {
                    OoiSnippet snippet = getDbJson().fromJson(o.snippetJson, OoiSnippet.class);
                    ApiLocation point = snippet != null ? snippet.getPoint() : null;
                    for (OfflineMap map : offlineMaps) {
                        if (point == null || map.getBoundingBoxes() == null) continue;
                        for (BoundingBox box : map.getBoundingBoxes()) {
                            if (box != null && box.contains(point)) {
                                collection.mMapIds.put(o.localId, map.getId());
                                collection.mMapIds.put(o.backendId, map.getId());
                            }
                        }
                    }
                }
            }
            return collection;
        });
    }
}
