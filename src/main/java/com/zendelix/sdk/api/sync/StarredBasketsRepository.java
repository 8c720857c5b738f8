/*
 * Stars and unstars baskets by keeping, per followed basket, an IdObject keyed by the basket's
 * backend id. Each call runs in a blocking request that syncs the change and then reports from the
 * store whether the id is held.
 */
package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.verbose.Basket;

import java.util.Collections;

/**
 * The baskets of others the user follows, by their backend ids.
 */
public class StarredBasketsRepository extends Repository<IdObject> {

    public StarredBasketsRepository(OAX oa) {
        super(oa, Type.STARRED_BASKETS);
    }

    public BaseRequest<Boolean> star(Basket basket) {
        return block(() -> {
            String id = SyncUtils.getBackendId(basket);
            // Creating only when the id is absent keeps duplicate stars out. The local id is built
            // from type and backend id, so starring the same basket always yields the same local
            // id.
            if (!hasId(id)) create(IdObject.builder().id(id).set("localId", SyncEngine.generateId(getType(), id)).build()).sync();
            return hasId(id);
        });
    }

    public BaseRequest<Boolean> unstar(Basket basket) {
        return block(() -> {
            deleteByIds(Collections.singletonList(SyncUtils.getBackendId(basket))).sync();
            return !hasId(SyncUtils.getBackendId(basket));
        });
    }
}
