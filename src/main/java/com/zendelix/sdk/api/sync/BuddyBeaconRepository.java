package com.zendelix.sdk.api.sync;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.query.BuddyBeaconRepositoryQuery;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeacon;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;

import java.util.List;

/**
 * The buddies the user follows, each with its latest position.
 */
public class BuddyBeaconRepository extends Repository<BuddyBeacon> {

    public BuddyBeaconRepository(OAX oa) {
        super(oa, Type.BUDDY_BEACON);
    }

    public BaseRequest<List<BuddyBeacon>> loadBuddyBeacons(BuddyBeaconRepositoryQuery query) {
        return block(() -> loadAll(query));
    }

    /** Follows the buddy whose share link this is; false when the link is not (or no longer) valid. */
    public BaseRequest<Boolean> followUsingShareLink(String url) {
        return block(() -> {
            CommunityResult<SyncAnswer<com.fasterxml.jackson.databind.node.ObjectNode>> call = synchronization()
                    .createContent(getType().mIdentifier, JsonNodeFactory.instance.objectNode().put("shareLink", url)).sync();
            return error(call) == null && call.getData().getObject() != null;
        });
    }
}
