/*
 * Keeps exactly one user profile in the sync engine. A placeholder record with a fixed id is
 * written on first use and after each reset. Local edits are saved through the engine with a fresh
 * lastModifiedAt. Sync reads one id and timestamp, loads the full profile and uploads changes
 * through the community synchronization calls. The manual create and delete entry points throw
 * UnsupportedOperationException, and the server-side create and delete hooks throw
 * IllegalStateException, so the record is only ever replaced or updated.
 */
package com.zendelix.sdk.api.sync;

import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseAnswer;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.IdListAnswer;
import com.zendelix.sdk.api.sync.diff.SyncPatch;
import com.zendelix.sdk.api.sync.engine.DeleteResultObject;
import com.zendelix.sdk.api.sync.engine.ResultObject;
import com.zendelix.sdk.api.sync.engine.SyncData;
import com.zendelix.sdk.api.sync.engine.SyncError;
import com.zendelix.sdk.api.sync.store.objects.ResultIdObject;
import com.zendelix.sdk.api.sync.store.queue.SyncEngineQueueStore;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.community.CommunityResult;
import com.zendelix.sdk.objects.community.synchronization.SyncAnswer;
import com.zendelix.sdk.objects.ooi.Contact;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.TimestampUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Repository for the signed-in user's own profile. The unchecked suppression covers the raw
 * CommunityResult casts in the sync methods.
 */
@SuppressWarnings({"unchecked"})
public class UserProfileRepository extends Repository<User> {

    // Fixed id of the placeholder profile. fetchAllIds later rebinds this id to the id the server
    // reports.
    public static final String USER_PROFILE_DEFAULT_ID = "user_profile";

    // Local id given to the placeholder built in recreateDefaultUserProfile.
    public static String userProfileDefaultLocalId() {
        return SyncEngine.generateId(Type.USER_PROFILE, USER_PROFILE_DEFAULT_ID);
    }

    public UserProfileRepository(OAX instance) {
        super(instance, Type.USER_PROFILE);
    }

    @Override
    protected void lazyInit() {
        // Writes the placeholder so the repository holds a profile before any sync has run.
        recreateDefaultUserProfile();
    }

    @Override
    public User newItem(Bundle args) {
        throw new UnsupportedOperationException("User profile cannot be created manually");
    }

    @Override
    public BaseRequest<User> create(User item) {
        throw new UnsupportedOperationException("User profile cannot be created manually");
    }

    @Override
    public BaseRequest<User> load(String id) {
        // The base load runs only after the canAutoLogin request. The Boolean it yields is not
        // inspected here.
        return new ChainedRequest<Boolean, User>(getOA().communityX().user().canAutoLogin()) {
            @Override
            public BaseRequest<User> with(Boolean value) {
                return UserProfileRepository.super.load(id);
            }
        };
    }

    @Override
    public BaseRequest<User> update(User until) {
        // A user that is not syncable gets a null request, not a request that completes with null.
        if (SyncUtils.isSyncable(until)) {
            return getOA().util().block(new Block<User>() {
                @Override
                public User get() {
                    // Existing meta and timestamp are reused through their builders, so their
                    // other fields survive and only lastModifiedAt is replaced.
                    Meta.Builder metaBuilder = until.getMeta() != null ? until.getMeta().newBuilder() : Meta.builder();
                    Timestamp.Builder timestampBuilder = (until.getMeta() != null) && (until.getMeta().getTimestamp() != null)
                            ? until.getMeta().getTimestamp().newBuilder()
                            : Timestamp.builder();

                    // Keep only the images that can be synced
                    List<Image> extractedImages = extractSyncableImages(until.getImages(), until.getId());

                    // Stamps the copy with the current time before it is stored.
                    User user = until.newBuilder()
                            .images(extractedImages)
                            .meta(metaBuilder
                                    .timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build())
                                    .build()).build();

                    // Both the full JSON and the snippet JSON go to the engine, which keeps them
                    // under the user's local id.
                    ObjectNode localObjectJson = getDbJson().asJson(user);
                    ObjectNode localObjectJsonSnippet = getDbJson().asSnippetJson(user);

                    // The engine returns the stored JSON. A null result yields a null user and
                    // sends no broadcast.
                    ObjectNode result = getSyncEngine().update(SyncUtils.getLocalId(user), localObjectJson, localObjectJsonSnippet);
                    User newUser = result != null ? getDbJson().fromJson(result, User.class) : null;
                    if (newUser != null) {
                        // The broadcast carries both the local id and the backend id of the stored
                        // user.
                        sendUpdateBroadcast(SyncUtils.getLocalId(newUser), SyncUtils.getBackendId(newUser));
                    }

                    return newUser;
                }
            });
        } else {
            return null;
        }
    }

    @Override
    public BaseRequest<User> delete(User item) {
        throw new UnsupportedOperationException("User profile cannot be deleted");
    }

    @Override
    public BaseRequest<List<String>> deleteByIds(Collection<String> ids) {
        throw new UnsupportedOperationException("deleteByIds() is not available for this repository");
    }

    @Override
    protected void reset() {
        super.reset();

        // Rewrites the placeholder after the base reset has cleared the data, so the repository is
        // not left without a profile.
        recreateDefaultUserProfile();
    }

    @Override
    protected void safeReset() {
        // Calls super.reset(), so it clears data exactly as reset() does before the placeholder is
        // recreated.
        super.reset();

        recreateDefaultUserProfile();
    }

    private void recreateDefaultUserProfile() {
        User emptyUser = User.builder()
                .id(USER_PROFILE_DEFAULT_ID)
                .set("localId", userProfileDefaultLocalId())
                .build();

        ObjectNode emptyObjectJson = getDbJson().asJson(emptyUser);

        // Creates the placeholder with a null backend id and the same JSON as full and snippet. It
        // is stamped with time 0, so it carries the earliest possible modification time.
        getSyncEngine().create(null, emptyObjectJson, emptyObjectJson, TimestampUtils.iso8601Timestamp(0));
    }

    @Override
    protected Set<String> blacklistedKeysForDiff() {
        // Starts from the base blacklist. Keys added here produce no diff patches.
        Set<String> keys = super.blacklistedKeysForDiff();

        // The permissions list is excluded from the diff patch
        keys.add("permissions");

        // logonOrgs is handled the same way as the permissions
        keys.add("logonOrgs");

        return keys;
    }

    public boolean isLocalUser(String id) {
        // True when the id is present in this repository. No other check is made.
        return hasId(id);
    }

    @Override
    protected SyncData<List<ResultIdObject>> fetchAllIds() {
        CommunityResult call = (CommunityResult) getOA().communityX().synchronization().loadProfileTimestamp().sync();

        // Only a result with exactly one id is accepted. Zero or several ids with no error set
        // fall to the NETWORK_ERROR branch, as does a null call.
        if (call != null && call.getData() != null && ((IdListAnswer) call.getData()).getContents().size() == 1) {
            // Result is valid

            IdObject idObject = (IdObject) ((IdListAnswer) call.getData()).getContents().get(0);
            String lastModifiedAt = SyncUtils.getLastModifiedAt(idObject);
            // A missing timestamp or a forced sync is replaced by the current time, so the whole
            // object is synced.
            if (lastModifiedAt == null || getSyncTrigger().isForcedSync()) {
                // Missing timestamp or forced sync: use the current time so that the full object gets synced
                lastModifiedAt = TimestampUtils.iso8601Timestamp();
            }
            // Rebinds the placeholder from the fixed id to the server id, so later syncs address
            // the same record.
            getSyncEngine().updateSyncObjectId(USER_PROFILE_DEFAULT_ID, idObject.getId());
            Log.d(getType().mIdentifier, "fetchAllIds(): loaded userProfile id and lastModifiedAt timestamp");
            return new SyncData<>(CollectionUtils.wrap(new ResultIdObject(idObject.getId(), lastModifiedAt)), null);
        } else if (call != null && call.getError() != null && call.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "fetchAllIds(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    // The ids argument is ignored. The profile endpoint always returns the single profile.
    @Override
    protected SyncData<List<ResultObject>> fetchObjectsFromServer(List<String> ids) {
        // UserProfile sync loads the profile

        CommunityResult<User> call = (CommunityResult) getOA().communityX().synchronization().loadProfile().sync();

        if (call != null && call.getData() != null) {
            // Result is valid

            User object = call.getData();

            String stringLastModifiedAt = SyncUtils.getMetaLastModifiedAt(object);
            ObjectNode objectJson = getDbJson().asJson(object);
            ObjectNode objectJsonSnippet = getDbJson().asSnippetJson(object);

            Log.d(getType().mIdentifier, "fetchObjectsFromServer(): loaded userProfile");
            // Wraps the profile in a one-element list with its full JSON, snippet JSON and meta
            // timestamp.
            return new SyncData<>(CollectionUtils.wrap(new ResultObject(object.getId(), objectJson, objectJsonSnippet, stringLastModifiedAt)), null);
        } else if (call != null && call.getError() != null && call.getError() == CommunityResult.Error.NOT_LOGGED_IN) {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NOT_LOGGED_IN");
            return new SyncData<>(null, SyncError.NOT_LOGGED_IN);
        } else {
            Log.e(getType().mIdentifier, "fetchObjectsFromServer(): error NETWORK_ERROR");
            return new SyncData<>(null, SyncError.NETWORK_ERROR);
        }
    }

    @Override
    protected SyncData<DeleteResultObject> deleteObjectOnServer(String id, ObjectNode objectJson) {
        throw new IllegalStateException("deleteObjectOnServer must not be called for the userProfile");
    }

    @Override
    protected SyncData<ResultObject> createObjectOnServer(ObjectNode objectJson, String backendId) {
        throw new IllegalStateException("createObjectOnServer must not be called for the userProfile");
    }

    @Override
    protected SyncData<ResultObject> updateObjectOnServer(String id, ObjectNode objectJson, List<SyncPatch> patches, String oldBackendId) {
        // The object is parsed from stored JSON. If it is null or not syncable, the method skips
        // to CONTINUE_WITH_OBJECT_ERROR without a network call.
        User object = getDbJson().fromJson(objectJson, User.class);

        if (object != null && SyncUtils.isSyncable(object)) {
            // Splits the images. Only those found by extractBackendImages are uploaded. The rest
            // are kept aside in localImages, and removeAll matches them with equals.
            List<Image> backendImages = extractBackendImages(object.getImages());
            List<Image> localImages = new ArrayList<>(object.getImages());
            localImages.removeAll(backendImages);

            // Reuses an existing contact, or builds a new one, so that the email can be cleared
            // while the other contact fields stay.
            Contact.Builder contactBuilder = object.getContact() != null ? object.getContact().newBuilder() : Contact.builder();
            User.Builder userBuilder = object.newBuilder()
                    // send user.contact.email = null
                    .contact(contactBuilder.email(null).build())
                    // send only SERVER images to `/user/`
                    .images(backendImages)
                    // send no localId
                    .set("localId", null);

            // First & last name must not be empty
            if (object.getFirstName() == null || object.getFirstName().isEmpty()) {
                // Empty names are sent as a single space, so a firstName of "" is uploaded as " ".
                userBuilder.firstName(" ");
            }
            if (object.getLastName() == null || object.getLastName().isEmpty()) {
                userBuilder.lastName(" ");
            }

            // Builds the upload JSON from the stripped user. The patches argument is not used, so
            // the whole object is sent.
            ObjectNode newObjectJsonUpload = SyncUtils.asUploadJson(userBuilder.build());

            // updateProfile is called synchronously. Its answer wraps the updated user.
            CommunityResult<SyncAnswer<User>> call = (CommunityResult) getOA().communityX().synchronization().updateProfile(newObjectJsonUpload).sync();
            if (call != null && call.getData() != null && call.getData().getObject() != null) {
                Log.d(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): successfully updated the user");

                User newObject = call.getData().getObject();

                // re-add the LOCAL images to the server answer
                List<Image> finalImages = new ArrayList<>(newObject.getImages());
                // Server images come first and the held-back local images are appended, so local
                // images survive the round trip.
                finalImages.addAll(localImages);

                User newUser = newObject.newBuilder()
                        .images(finalImages)
                        .build();

                ObjectNode newObjectJson = getDbJson().asJson(newUser);
                // The same JSON serves as both full and snippet, unlike fetchObjectsFromServer,
                // which builds a separate snippet.
                return new SyncData<>(new ResultObject(newUser.getId(), newObjectJson, newObjectJson, SyncUtils.getMetaLastModifiedAt(newUser)), null);
            } else {
                // A session error wins over API errors. NOT_LOGGED_IN is passed through and any
                // other session error becomes UNKNOWN_ERROR.
                if (call != null && call.getError() != null) {
                    SyncError error =
                            call.getError() == CommunityResult.Error.NOT_LOGGED_IN
                                    ? SyncError.NOT_LOGGED_IN
                                    : SyncError.UNKNOWN_ERROR;
                    Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): session error: " + error.name());
                    return new SyncData<>(null, error);
                } else if (call != null && call.getData() != null && call.getData().getErrors() != null) {
                    Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): api error: "
                            + Arrays.toString(call.getData().getErrors().toArray(new BaseAnswer.Error[0])));
                    return new SyncData<>(null, SyncError.CREATE_OR_UPDATE_ON_SERVER_FAILED);
                } else {
                    // This branch is reached when the call is null, or when it has neither an
                    // error nor error details.
                    Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): network error: NETWORK_ERROR");
                    return new SyncData<>(null, SyncError.NETWORK_ERROR);
                }
            }
        } else {
            Log.e(getType().mIdentifier, "updateObjectOnServer(id=" + id + "): user is not valid: " + objectJson.toString());
            return new SyncData<>(null, SyncError.CONTINUE_WITH_OBJECT_ERROR);
        }
    }

    // Returns null, so no error is reported for any queue tag.
    @Override
    protected SyncError handleQueue(SyncEngineQueueStore.Tag tag, String bid, List<ObjectNode> objects) {
        // not used
        return null;
    }
}
