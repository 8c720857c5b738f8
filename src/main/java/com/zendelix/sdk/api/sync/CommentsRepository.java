package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.query.RepositoryQuery;
import com.zendelix.sdk.api.sync.store.objects.SyncObject;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.utils.Pair;

/**
 * The user's comments; each names the object it is about as "relatedOoiId".
 */
public class CommentsRepository extends Repository<Comment> {

    public CommentsRepository(OAX oa) {
        super(oa, Type.COMMENTS);
    }

    /** The id and assessment of the user's latest comment on the object, or null. */
    public Pair<String, Double> getAssessmentFor(String ooiId) {
        for (SyncObject o : query(new RepositoryQuery(getType()))) {
            if (o.json.path("relatedOoiId").asText("").equals(ooiId)) {
                return new Pair<>(o.localId, o.json.hasNonNull("assessment") ? o.json.get("assessment").asDouble() : null);
            }
        }
        return null;
    }
}
