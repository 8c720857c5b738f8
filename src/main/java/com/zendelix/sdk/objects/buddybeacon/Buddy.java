/*
 * Immutable person record read from JSON through Buddy.Builder, which extends IdObject's builder.
 * The id and any unmapped JSON keys are therefore taken by the inherited id and set methods and
 * passed on through super(builder). newBuilder moves every field into a fresh builder for altered
 * copies, but the label set and primary image are shared by reference, not copied.
 */
package com.zendelix.sdk.objects.buddybeacon;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.Label;
import java.util.Set;

@JsonDeserialize(builder = Buddy.Builder.class)
public class Buddy extends IdObject {

    private final String mFirstName;
    private final String mLastName;
    private final IdObject mPrimaryImage;
    private final Set<Label> mLabels;
    private final boolean mCanUnfollowBuddyUser;

    public String getFirstName() { return mFirstName; }
    public String getLastName() { return mLastName; }
    public IdObject getPrimaryImage() { return mPrimaryImage; }
    public Set<Label> getLabels() { return mLabels; }
    /**
     * The getter has no get or is prefix, so without this annotation Jackson would not write the
     * flag when serializing.
     */
    @JsonProperty("canUnfollowBuddyUser")
    public boolean canUnfollowBuddyUser() { return mCanUnfollowBuddyUser; }

    /**
     * Null-safe: a Buddy built without labels answers false for every label rather than throwing.
     */
    public boolean hasLabel(Label label) { return mLabels != null && mLabels.contains(label); }

    private Buddy(Builder builder) {
        super(builder);
        mFirstName = builder.mFirstName;
        mLastName = builder.mLastName;
        mPrimaryImage = builder.mPrimaryImage;
        mLabels = builder.mLabels;
        mCanUnfollowBuddyUser = builder.mCanUnfollowBuddyUser;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, Buddy> {

        private String mFirstName;
        private String mLastName;
        private IdObject mPrimaryImage;
        private Set<Label> mLabels;
        /**
         * Primitive, so it stays false when the JSON leaves it out.
         */
        private boolean mCanUnfollowBuddyUser;

        public Builder() {}

        public Builder(Buddy original) {
            super(original);
            mFirstName = original.mFirstName;
            mLastName = original.mLastName;
            mPrimaryImage = original.mPrimaryImage;
            mLabels = original.mLabels;
            mCanUnfollowBuddyUser = original.mCanUnfollowBuddyUser;
        }

        @JsonProperty("firstName") public Builder firstName(String firstName) { mFirstName = firstName; return this; }
        @JsonProperty("lastName") public Builder lastName(String lastName) { mLastName = lastName; return this; }
        @JsonProperty("primaryImage") public Builder primaryImage(IdObject primaryImage) { mPrimaryImage = primaryImage; return this; }
        /**
         * The set is stored as given, so later changes to it by the caller show in every Buddy
         * built from it.
         */
        @JsonProperty("labels") public Builder labels(Set<Label> labels) { mLabels = labels; return this; }
        @JsonProperty("canUnfollowBuddyUser") public Builder canUnfollowBuddyUser(boolean canUnfollowBuddyUser) { mCanUnfollowBuddyUser = canUnfollowBuddyUser; return this; }

        @Override
        public Buddy build() { return new Buddy(this); }

        /**
         * Returning this lets the inherited id and set calls chain into the Buddy-specific setters
         * without a cast.
         */
        @Override
        protected Builder self() { return this; }
    }
}
