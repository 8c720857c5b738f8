package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.objects.community.share.ShareableObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

/**
 * Sharing and ownership helpers built on the sync repositories.
 */
public class Utils {

    private final OAX mOA;

    Utils(OAX instance) {
        mOA = instance;
    }

    /**
     * Maps the local id to its backend id and loads the sharing link for it
     */
    public BaseRequest<ShareableObject> loadSharingLink(String id) {
        return new ChainedRequest<String, ShareableObject>(mOA.util().block(new Block<String>() {
            @Override
            public String get() {
                RepositoryManager manager = RepositoryManager.instance(mOA.getContext());
                List<String> backendIds = manager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
                // Yields null unless exactly one backend id is mapped, and that null is still
                // passed on to link().
                return backendIds != null && backendIds.size() == 1 ? backendIds.get(0) : null;
            }
        })) {
            @Override
            public BaseRequest<ShareableObject> with(String value) {
                return mOA.communityX().share().link(value);
            }
        };
    }

    public boolean isShareable(OoiDetailed object) {
        // Facilities are never shareable. Owned content is not shareable until it has a backend
        // id.
        return !isUnsyncedContent(object) && object.getType() != OoiType.FACILITY;
    }

    /**
     * Returns true if {@code object} is owned content whose backend id is still a local id
     *
     * @param object the object to check
     * @return true if it's not synchronized yet
     */
    public boolean isUnsyncedContent(OoiDetailed object) {
        // Unsynced means both conditions hold: the backend id is still a local id, and the object
        // is owned.
        return SyncUtils.isLocalId(SyncUtils.getBackendId(object)) && isOwnedContent(object);
    }


    /**
     * Returns true if {@code object} is owned by the user
     *
     * @param object the object to check
     * @return true if owned by the user
     */
    public boolean isOwnedContent(OoiDetailed object) {
        Repository.Type t = Repository.Type.fromId(object.getId());

        // The type comes from the id. Unknown types and the listed types, which hold content from
        // others or device-side lists, are not counted as local.
        boolean isLocalToDevice = t != null
                && t != Repository.Type.STARRED_BASKETS
                && t != Repository.Type.PURCHASES
                && t != Repository.Type.OFFLINE
                && t != Repository.Type.MY_MAP
                && t != Repository.Type.FOREIGN_TOURS
                && t != Repository.Type.FOREIGN_FACILITIES
                ;
        if (isLocalToDevice) {
            return true;
        } else {
            // Otherwise the object counts as owned only if its backend id is stored in one of the
            // user's own repositories.
            RepositoryManager manager = RepositoryManager.instance(mOA.getContext());
            String techId = SyncUtils.getBackendId(object);
            return manager.getTours().hasId(techId) //owned local tour
                    || manager.getTracks().hasId(techId) //owned local track
                    || manager.getPois().hasId(techId) //owned local poi
                    || manager.getGastronomies().hasId(techId) //owned local gas
                    || manager.getBaskets().hasId(techId) //owned local basket
                    || manager.getComments().hasId(techId) //owned local comment
                    || manager.getConditions().hasId(techId) //owned local condition
                    || manager.getUserProfile().hasId(techId) //user profile
                    || manager.getFacilities().hasId(techId) //owned local facility
                    ; //else, not local
        }
    }

    /**
     * Returns the backend id of the user, or null if there is no user
     */
    public static String getBackendId(User user) {
        // Null-safe: returns null for a null user.
        return user != null ? SyncUtils.getObjectBackendId(user) : null;
    }
}
