/*
 * Task snippet that adds three things to the shared snippet fields: the snippet it refers to, an
 * inspection date kept as a plain string, and an open flag. TaskBaseBuilder holds these with
 * self-typed setters, and Builder presets OoiType.TASK for use by builder(), newBuilder and
 * Jackson. The keys "for" and "isOpen" get explicit JsonProperty names because the Java member
 * names cannot or do not match them.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = TaskSnippet.Builder.class)
public class TaskSnippet extends OoiSnippetBase {

    /**
     * The referenced snippet is held by reference, so copies made through newBuilder share this
     * same nested snippet object.
     */
    private final OoiSnippet mFor;
    /**
     * The date is not parsed or checked here; whatever string the data carries is kept as given,
     * and it is null if absent.
     */
    private final String mDateOfInspection;
    private final boolean mIsOpen;

    public String getDateOfInspection() { return mDateOfInspection; }
    /** The object this one is about. */
    @JsonProperty("for")
    public OoiSnippet getFor() { return mFor; }
    /**
     * The explicit name is needed because Jackson's bean naming would otherwise write the boolean
     * getter isOpen as "open".
     */
    @JsonProperty("isOpen")
    public boolean isOpen() { return mIsOpen; }

    /**
     * The handle overload is picked from the static type TaskSnippet.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected TaskSnippet(TaskBaseBuilder<?, ? extends TaskSnippet> builder) {
        super(builder);
        mFor = builder.mFor;
        mDateOfInspection = builder.mDateOfInspection;
        mIsOpen = builder.mIsOpen;
    }

    public static TaskBaseBuilder<?, ? extends TaskSnippet> builder() { return new Builder(); }

    @Override
    public TaskBaseBuilder<?, ? extends TaskSnippet> newBuilder() { return new Builder(this); }

    /**
     * Setters return T via self(), so chains keep the concrete builder type.
     */
    public abstract static class TaskBaseBuilder<T extends TaskBaseBuilder<T, V>, V extends TaskSnippet> extends OoiSnippetBuilder<T, V> {

        private OoiSnippet mFor;
        private String mDateOfInspection;
        /**
         * The flag is primitive, so a missing "isOpen" key deserializes as false.
         */
        private boolean mIsOpen;

        protected TaskBaseBuilder() {}

        protected TaskBaseBuilder(TaskSnippet original) {
            super(original);
            mFor = original.mFor;
            mDateOfInspection = original.mDateOfInspection;
            mIsOpen = original.mIsOpen;
        }

        /**
         * The setter is named setFor because for is a reserved word; the JsonProperty annotation
         * binds it to the "for" key.
         */
        @JsonProperty("for") public T setFor(OoiSnippet forOoi) { mFor = forOoi; return self(); }
        @JsonProperty("dateOfInspection") public T dateOfInspection(String dateOfInspection) { mDateOfInspection = dateOfInspection; return self(); }
        @JsonProperty("isOpen") public T isOpen(boolean isOpen) { mIsOpen = isOpen; return self(); }
    }

    public static final class Builder extends TaskBaseBuilder<Builder, TaskSnippet> {

        /**
         * The type is preset only for new builders; the copy constructor takes everything from
         * super(original).
         */
        public Builder() { type(OoiType.TASK); }

        public Builder(TaskSnippet original) { super(original); }

        @Override
        public TaskSnippet build() { return new TaskSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
