package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The objects on the user's map: the items of the My Map basket. The user's own come from their
 * repositories, the others are kept here by sync.
 */
public class MyMapRepository extends ForeignContentRepository<OoiDetailed> {

    public MyMapRepository(OAX oa) {
        super(oa, Type.MY_MAP);
    }

    private JsonNode items() {
        SyncObject basket = RepositoryManager.instance(getOA().getContext()).getBaskets().getStore()
                .getObject(BasketsRepository.BasketId.MY_MAP.getLocalId());
        return basket != null ? basket.json.path("items") : null;
    }

    public int getCount() {
        JsonNode items = items();
        return items != null ? items.size() : 0;
    }

    public BaseRequest<List<OoiDetailed>> loadOois(MyMapRepositoryQuery query) {
        return block(() -> {
            List<OoiDetailed> oois = new ArrayList<>();
            RepositoryManager manager = RepositoryManager.instance(getOA().getContext());
            for (String id : itemIds()) {
                SyncObject o = manager.findOwn(id);
                if (o == null) o = getStore().getObject(id);
                OoiDetailed ooi = o != null && query.matches(o) ? getDbJson().fromJson(o.json, OoiDetailed.class) : null;
                if (ooi != null && (query.getCount() < 0 || oois.size() < query.getCount())) oois.add(ooi);
            }
            return oois;
        });
    }

    /** Objects taken off the map leave the My Map basket. */
    @Override
    public BaseRequest<List<String>> deleteByIds(Collection<String> ids) {
        return block(() -> {
            RepositoryManager.instance(getOA().getContext()).getBaskets().updateItems(BasketsRepository.BasketId.MY_MAP.getLocalId(),
                    BasketsRepository.Utils.BasketOp.REMOVE, ids.toArray(new String[0])).sync();
            return new ArrayList<>(ids);
        });
    }

    /** An object that sync brings onto the map is a change of My Map, which its listeners hear as an update. */
    @Override
    protected void sendCreateBroadcast(String localId, String backendId) {
        sendUpdateBroadcast(localId, backendId);
    }

    private List<String> itemIds() {
        List<String> ids = new ArrayList<>();
        JsonNode items = items();
        if (items != null) for (JsonNode item : items) ids.add(item.path("id").asText());
        return ids;
    }

    @Override
    protected List<String> heldIds() {
        List<String> ids = new ArrayList<>();
        RepositoryManager manager = RepositoryManager.instance(getOA().getContext());
        for (String id : itemIds()) {
            if (!SyncUtils.isLocalId(id) && manager.findOwn(id) == null) ids.add(id);
        }
        return ids;
    }
}
