/*
 * User snippet with no fields beyond OoiSnippetBase. It provides its own visitor dispatch and a
 * Builder preset to OoiType.USER. UserBaseBuilder stays generic in its self type, so builders
 * extending it chain setters without casts. The final Builder is what builder(), newBuilder and
 * Jackson use.
 */
package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = UserSnippet.Builder.class)
public class UserSnippet extends OoiSnippetBase {


    /**
     * Passing this with static type UserSnippet selects the user-specific handle overload of the
     * action.
     */
    @Override
    public void apply(OoiSnippetAction action) { action.handle(this); }

    protected UserSnippet(UserBaseBuilder<?, ? extends UserSnippet> builder) {
        super(builder);
    }

    public static UserBaseBuilder<?, ? extends UserSnippet> builder() { return new Builder(); }

    /**
     * The new Builder is seeded from this instance, so changes made through it build a separate
     * snippet.
     */
    @Override
    public UserBaseBuilder<?, ? extends UserSnippet> newBuilder() { return new Builder(this); }

    public abstract static class UserBaseBuilder<T extends UserBaseBuilder<T, V>, V extends UserSnippet> extends OoiSnippetBuilder<T, V> {


        protected UserBaseBuilder() {}

        protected UserBaseBuilder(UserSnippet original) {
            super(original);
        }

    }

    public static final class Builder extends UserBaseBuilder<Builder, UserSnippet> {

        /**
         * The USER type is set only here; the copy constructor depends on super(original) for it.
         */
        public Builder() { type(OoiType.USER); }

        public Builder(UserSnippet original) { super(original); }

        @Override
        public UserSnippet build() { return new UserSnippet(this); }

        @Override
        protected Builder self() { return this; }
    }
}
