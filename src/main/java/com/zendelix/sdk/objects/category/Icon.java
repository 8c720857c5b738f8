package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;

@JsonDeserialize(builder = Icon.Builder.class)
public class Icon extends IdObject {


    private Icon(Builder builder) {
        super(builder);
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends BaseBuilder<Builder, Icon> {


        public Builder() {}

        public Builder(Icon original) {
            super(original);
        }

        @Override
        public Icon build() { return new Icon(this); }

        @Override
        protected Builder self() { return this; }
    }
}
