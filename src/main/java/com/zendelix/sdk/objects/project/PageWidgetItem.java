/*
 * Abstract base for page widget items that are read from JSON polymorphically. The type field
 * picks one of seven subclasses, and every subclass shares the type, title and htmlText fields
 * held here. Subclass builders extend the generic base builder so that the shared setters return
 * the concrete builder type. apply() lets a PageWidgetItemAction visitor branch on the concrete
 * item.
 */
package com.zendelix.sdk.objects.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.NoClass;

/**
 * With EXISTING_PROPERTY and visible=true, the type key both selects the subclass and is passed to
 * the builder's type setter, so mType is filled from JSON. On output, Jackson does not write the
 * key itself; getType() writes it. With NoClass as defaultImpl, an unknown type value deserializes
 * to null instead of failing.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, defaultImpl = NoClass.class, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = PageWidgetTextItem.class, name = "textItem"),
    @JsonSubTypes.Type(value = PageWidgetImageItem.class, name = "imageItem"),
    @JsonSubTypes.Type(value = PageWidgetDatalistItem.class, name = "datalistItem"),
    @JsonSubTypes.Type(value = PageWidgetDividerItem.class, name = "dividerItem"),
    @JsonSubTypes.Type(value = PageWidgetButtonItem.class, name = "buttonItem"),
    @JsonSubTypes.Type(value = PageWidgetTeaserItem.class, name = "teaserItem"),
    @JsonSubTypes.Type(value = PageWidgetMapItem.class, name = "mapItem")
})
public abstract class PageWidgetItem
{

    private final Type mType;

    private final String mTitle;

    private final String mHtmlText;

    public Type getType()
    {
        return mType;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getHtmlText()
    {
        return mHtmlText;
    }

    // Package-private, so subclasses must live in this package. It takes the shared fields from
    // any subclass builder.
    PageWidgetItem(PageWidgetItemBaseBuilder<?, ? extends PageWidgetItem> builder)
    {
        mType = builder.mType;
        mTitle = builder.mTitle;
        mHtmlText = builder.mHtmlText;
    }

    public abstract void apply(PageWidgetItemAction action);

    public abstract PageWidgetItemBaseBuilder<?, ? extends PageWidgetItem> newBuilder();

    // T is the concrete builder type, which self() returns so setters chain without casts, and V
    // is the item type that build() produces.
    @SuppressWarnings({"WeakerAccess", "unused"})
    abstract static class PageWidgetItemBaseBuilder<T extends PageWidgetItemBaseBuilder<T, V>, V>
    {

        private Type mType;

        private String mTitle;

        private String mHtmlText;

        PageWidgetItemBaseBuilder()
        {
        }

        PageWidgetItemBaseBuilder(PageWidgetItem pageWidgetItem)
        {
            mType = pageWidgetItem.mType;
            mTitle = pageWidgetItem.mTitle;
            mHtmlText = pageWidgetItem.mHtmlText;
        }

        @JsonProperty("type")
        public T type(Type type)
        {
            mType = type;
            return self();
        }

        @JsonProperty("title")
        public T title(String title)
        {
            mTitle = title;
            return self();
        }

        @JsonProperty("htmlText")
        public T htmlText(String htmlText)
        {
            mHtmlText = htmlText;
            return self();
        }

        public abstract V build();

        protected abstract T self();

    }

    // Each constant's JSON name matches a subtype name registered above, so a new item kind needs
    // both an enum constant and a JsonSubTypes entry with the same name.
    public enum Type
    {
        @JsonProperty("textItem") TEXT,
        @JsonProperty("imageItem") IMAGE,
        @JsonProperty("datalistItem") DATALIST,
        @JsonProperty("dividerItem") DIVIDER,
        @JsonProperty("buttonItem") BUTTON,
        @JsonProperty("teaserItem") TEASER,
        @JsonProperty("mapItem") MAP
    }

}
