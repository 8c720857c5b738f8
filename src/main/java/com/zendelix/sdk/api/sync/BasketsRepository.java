/*
 * Keeps the user's baskets in the sync store and changes their item lists. updateItems loads a
 * basket, creates a device basket on first use, applies the add, remove or toggle and saves the
 * result; a basket it creates is then barred from syncing. Membership checks read the stored JSON
 * directly and compare items by backend id, so the local and backend ids of one object match.
 * Before a create or update reaches the server, item ids are mapped to backend ids on a copy, and
 * the stored JSON keeps its ids.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.query.BasketsRepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Basket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's lists of objects (baskets). Besides those the user makes there are three of the
 * device (not synced): the default list, the recently viewed objects and the objects on My Map.
 */
public class BasketsRepository extends Repository<Basket> {

    public enum BasketId {
        DEFAULT("default"), RECENTLY_VIEWED("recently_viewed"), MY_MAP("my_map");

        private final String mLocalId;

        BasketId(String key) {
            // The local id is worked out once per constant from the basket type and key, and
            // asBasketId matches against it.
            mLocalId = SyncEngine.generateId(Type.BASKETS, key);
        }

        public String getLocalId() {
            return mLocalId;
        }

        /** The device basket with this local id, or null. */
        public static BasketId asBasketId(String id) {
            for (BasketId basketId : values()) {
                if (basketId.mLocalId.equals(id)) return basketId;
            }
            return null;
        }
    }

    public static class Utils {
        public enum BasketOp { ADD, REMOVE, TOGGLE }

        /** The basket with the ids added, removed or toggled (by local or backend id). */
        public static Basket updateItems(Context context, Basket basket, BasketOp op, String... ids) {
            // Works on a copy of the items, which is empty when the basket has none. The passed
            // basket stays as it is, and a new one is built from the copy.
            List<IdObject> items = new ArrayList<>(basket.getItems() != null ? basket.getItems() : new ArrayList<>());
            for (String id : ids) {
                // Mapped to its backend id so an item stored under either id is found; a new item
                // is added under the mapped id.
                String itemId = RepositoryManager.instance(context).mapLocalIdToBackendId(id);
                boolean contained = false;
                // Loops over a copy because items are removed inside the loop; every matching item
                // is removed, not just the first.
                for (IdObject item : new ArrayList<>(items)) {
                    if (item.getId().equals(itemId) || item.getId().equals(id)) {
                        contained = true;
                        if (op != BasketOp.ADD) items.remove(item);
                    }
                }
                // ADD and TOGGLE add only when the item is absent, and REMOVE never adds. TOGGLE
                // adds an absent id and removes a present one, while ADD leaves a present one
                // alone.
                if (op == BasketOp.ADD && !contained || op == BasketOp.TOGGLE && !contained) {
                    items.add(IdObject.builder().id(itemId).build());
                }
            }
            return basket.newBuilder().items(items).build();
        }
    }

    public BasketsRepository(OAX oa) {
        super(oa, Type.BASKETS);
    }

    /** Changes the items of the basket with this id (a device basket is made on first use). */
    public BaseRequest<Basket> updateItems(String basketId, Utils.BasketOp op, String... ids) {
        return block(() -> {
            Basket basket = load(basketId).sync();
            // A missing basket is made only when the id names a device basket; any other missing
            // id gives null.
            boolean create = basket == null && BasketId.asBasketId(basketId) != null;
            if (create) {
                // Titled with the enum name, for example "MY_MAP", and given the device id both as
                // id and as localId.
                basket = Basket.builder().title(BasketId.asBasketId(basketId).name()).id(basketId).set("localId", basketId).build();
            }
            if (basket == null) return null;
            basket = Utils.updateItems(getOA().getContext(), basket, op, ids);
            // Existing baskets are updated; a new one is created and then kept from syncing.
            if (!create) return update(basket).sync();
            basket = create(basket).sync();
            getSyncEngine().setAllowedToSync(basketId, false);
            return basket;
        });
    }

    /** Whether the basket with this id holds the object with this id. */
    public boolean isContainedIn(String basketId, String ooiId) {
        SyncObject basket = getStore().getObject(basketId);
        // A basket marked deleted but still in the store counts as holding nothing.
        return basket != null && basket.state != SyncObject.State.DELETED && contains(basket, ooiId);
    }

    /** Whether any basket but the excluded ones holds the object with this id. */
    public boolean isContainedInAny(String ooiId, String... excludedBasketIds) {
        // Excluded baskets are matched by their local id.
        List<String> excluded = Arrays.asList(excludedBasketIds);
        for (SyncObject basket : getStore().getObjects()) {
            if (basket.state != SyncObject.State.DELETED && !excluded.contains(basket.localId) && contains(basket, ooiId)) return true;
        }
        return false;
    }

    public BaseRequest<List<BasketSnippet>> loadBasketSnippets(BasketsRepositoryQuery query) {
        return block(() -> {
            List<BasketSnippet> snippets = new ArrayList<>();
            for (SyncObject o : query(query)) {
                BasketSnippet snippet = getDbJson().fromJson(o.snippetJson, BasketSnippet.class);
                // Rows whose snippet JSON does not read as a BasketSnippet are skipped.
                if (snippet != null) snippets.add(snippet);
            }
            return snippets;
        });
    }

    private boolean contains(SyncObject basket, String ooiId) {
        // Both the searched id and each item id go through the mapping, so an object stored by its
        // local id still matches its backend id.
        RepositoryManager manager = RepositoryManager.instance(getOA().getContext());
        String backendId = manager.mapLocalIdToBackendId(ooiId);
        for (JsonNode item : basket.json.path("items")) {
            if (manager.mapLocalIdToBackendId(item.path("id").asText()).equals(backendId)) return true;
        }
        return false;
    }

    /** The basket as the server gets it: items made on this device by their backend ids. */
    private ObjectNode withBackendItems(ObjectNode json) {
        // deepCopy leaves the stored JSON with its local ids; only the copy sent to the server
        // changes.
        ObjectNode copy = json.deepCopy();
        for (JsonNode item : copy.path("items")) {
            // Items that are not JSON objects are passed on unchanged.
            if (item instanceof ObjectNode) {
                ((ObjectNode) item).put("id", RepositoryManager.instance(getOA().getContext()).mapLocalIdToBackendId(item.path("id").asText()));
            }
        }
        return copy;
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode objectJson, String backendId) {
        // Create and update both send the mapped copy, never the stored JSON.
        return super.createObjectOnServer(withBackendItems(objectJson), backendId);
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode objectJson, List<SyncPatch> patches, String oldBackendId) {
        return super.updateObjectOnServer(id, withBackendItems(objectJson), patches, oldBackendId);
    }
}
