/*
 * Bundles an object's descriptive data into one immutable value that Jackson reads through the
 * nested Builder. That data is timestamps, workflow state, author, source, license, premium data
 * and a set of permissions. Nested values are read as their declared types before the matching
 * setter stores them, and build() copies all seven references into final fields. newBuilder()
 * starts a builder from an existing Meta, so one part, such as the workflow state, can be replaced
 * while the others are reused.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import java.util.Set;

@JsonDeserialize(builder = Meta.Builder.class)
public class Meta {

    private final Timestamp mTimestamp;
    private final WorkflowState mWorkflow;
    private final Author mAuthor;
    private final Source mSource;
    private final License mLicense;
    private final Premium mPremium;
    /**
     * A Set, so a permission repeated in the JSON array is kept once; the reference is stored and
     * returned without a copy.
     */
    private final Set<Permission> mPermissions;

    public Timestamp getTimestamp() { return mTimestamp; }
    public WorkflowState getWorkflow() { return mWorkflow; }
    public Author getAuthor() { return mAuthor; }
    public Source getSource() { return mSource; }
    public License getLicense() { return mLicense; }
    public Premium getPremium() { return mPremium; }
    public Set<Permission> getPermissions() { return mPermissions; }

    /**
     * Workflow states read from the JSON strings "new", "published" and "deleted".
     */
    public enum WorkflowState {
        @JsonProperty("new") NEW,
        @JsonProperty("published") PUBLISHED,
        @JsonProperty("deleted") DELETED
    }

    private Meta(Builder builder) {
        mTimestamp = builder.mTimestamp;
        mWorkflow = builder.mWorkflow;
        mAuthor = builder.mAuthor;
        mSource = builder.mSource;
        mLicense = builder.mLicense;
        mPremium = builder.mPremium;
        mPermissions = builder.mPermissions;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private Timestamp mTimestamp;
        private WorkflowState mWorkflow;
        private Author mAuthor;
        private Source mSource;
        private License mLicense;
        private Premium mPremium;
        private Set<Permission> mPermissions;

        public Builder() {}

        public Builder(Meta original) {
            mTimestamp = original.mTimestamp;
            mWorkflow = original.mWorkflow;
            mAuthor = original.mAuthor;
            mSource = original.mSource;
            mLicense = original.mLicense;
            mPremium = original.mPremium;
            // Only references are copied, so a Meta built from this builder shares the permissions
            // set and nested objects with the original.
            mPermissions = original.mPermissions;
        }

        @JsonProperty("timestamp") public Builder timestamp(Timestamp timestamp) { mTimestamp = timestamp; return this; }
        @JsonProperty("workflow") public Builder workflow(WorkflowState workflow) { mWorkflow = workflow; return this; }
        @JsonProperty("author") public Builder author(Author author) { mAuthor = author; return this; }
        @JsonProperty("source") public Builder source(Source source) { mSource = source; return this; }
        @JsonProperty("license") public Builder license(License license) { mLicense = license; return this; }
        @JsonProperty("premium") public Builder premium(Premium premium) { mPremium = premium; return this; }
        @JsonProperty("permissions") public Builder permissions(Set<Permission> permissions) { mPermissions = permissions; return this; }

        public Meta build() { return new Meta(this); }
    }
}
