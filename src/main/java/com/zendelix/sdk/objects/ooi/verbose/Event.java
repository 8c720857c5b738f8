/*
 * Immutable detailed form of an event that adds images, texts, coordinates and a winter flag to
 * EventSnippet. Construction always goes through Builder.build(): Jackson fills a Builder from
 * JSON keys, builder() starts an empty one, and newBuilder() starts one from an existing event.
 * The private constructor copies the builder's values, running both lists through
 * CollectionUtils.safeCopy. asSnippet and apply return the snippet view and dispatch to a visitor.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.OoiUtils;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * Jackson reads JSON into Builder and calls build(), so the private constructor is the single
 * place where fields get their values.
 */
@JsonDeserialize(builder = Event.Builder.class)
public class Event extends EventSnippet implements OoiDetailed {

    private final List<Image> mImages;
    private final Texts mTexts;
    private final List<CoordinatesItem> mCoordinates;
    private final boolean mIsWinter;

    @Override
    public List<Image> getImages() { return mImages; }
    @Override
    public Texts getTexts() { return mTexts; }
    @Override
    public List<CoordinatesItem> getCoordinates() { return mCoordinates; }
    /**
     * The JSON key is named explicitly so serialising writes isWinter, the same key the builder's
     * setter expects.
     */
    @Override
    @JsonProperty("isWinter")
    public boolean isWinter() { return mIsWinter; }

    @Override
    public void apply(OoiDetailedAction action) { action.handle(this); }

    @Override
    public EventSnippet asSnippet() { return new EventSnippet.Builder(this).build(); }

    /**
     * Snippet fields are set by super(builder) before the detail fields below, all taken from the
     * same builder.
     */
    private Event(Builder builder) {
        super(builder);
        mImages = CollectionUtils.safeCopy(builder.mImages);
        mTexts = builder.mTexts;
        mCoordinates = CollectionUtils.safeCopy(builder.mCoordinates);
        mIsWinter = builder.mIsWinter;
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder extends EventSnippet.EventBaseBuilder<Builder, Event> implements OoiDetailedBuilder<Builder, Event> {

        private List<Image> mImages;
        private Texts mTexts;
        private List<CoordinatesItem> mCoordinates;
        private boolean mIsWinter;

        /**
         * Sets the EVENT type and an empty image list; texts and coordinates start null and stay
         * so unless their setters are called.
         */
        public Builder() {
            type(OoiType.EVENT);
            mImages = new ArrayList<>();
        }

        public Builder(Event original) {
            super(original);
            mImages = CollectionUtils.safeCopy(original.mImages);
            mTexts = original.mTexts;
            mCoordinates = CollectionUtils.safeCopy(original.mCoordinates);
            mIsWinter = original.mIsWinter;
        }

        /**
         * Replaces the whole list with the caller's one; images added before this call are
         * dropped.
         */
        @Override
        @JsonProperty("images") public Builder images(List<Image> images) { mImages = images; return this; }
        @Override
        @JsonProperty("texts") public Builder texts(Texts texts) { mTexts = texts; return this; }
        @Override
        @JsonProperty("coordinates") public Builder coordinates(List<CoordinatesItem> coordinates) { mCoordinates = coordinates; return this; }
        @Override
        @JsonProperty("isWinter") public Builder isWinter(boolean isWinter) { mIsWinter = isWinter; return this; }
        @Override
        public Builder addImage(Image image) { return addImage(image, true); }

        @Override
        public Builder addImage(Image image, boolean first) { OoiUtils.addImage(mImages, image, first); return this; }

        @Override
        public Builder removeImage(Image image) { OoiUtils.removeImage(mImages, image); return this; }

        @Override
        public Event build() { return new Event(this); }

        @Override
        protected Builder self() { return this; }
    }
}
