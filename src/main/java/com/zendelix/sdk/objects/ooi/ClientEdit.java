/*
 * Wraps a Metrics object under the JSON key metrics; Jackson builds it through Builder.
 */
package com.zendelix.sdk.objects.ooi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(builder = ClientEdit.Builder.class)
public class ClientEdit {

    private final Metrics mMetrics;

    public Metrics getMetrics() { return mMetrics; }

    private ClientEdit(Builder builder) {
        // This is null when the JSON has no metrics key, and no empty Metrics is made in its
        // place.
        mMetrics = builder.mMetrics;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private Metrics mMetrics;

        public Builder() {}

        public Builder(ClientEdit original) {
            mMetrics = original.mMetrics;
        }

        @JsonProperty("metrics") public Builder metrics(Metrics metrics) { mMetrics = metrics; return this; }

        public ClientEdit build() { return new ClientEdit(this); }
    }
}
