/*
 * Immutable category with a title, icon and object type on top of IdObject's id and extra JSON
 * keys. Its builder hierarchy is generic: CategoryBaseBuilder holds the category fields and
 * returns self(), so subclasses such as CategoryTree reuse these setters and get their own builder
 * type back. Builder is the concrete builder used for plain categories.
 */
package com.zendelix.sdk.objects.category;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

@JsonDeserialize(builder = Category.Builder.class)
public class Category extends IdObject {

    private final String mTitle;
    private final Icon mIcon;
    private final OoiType mOoiType;

    public String getTitle() { return mTitle; }
    public Icon getIcon() { return mIcon; }
    public OoiType getOoiType() { return mOoiType; }

    /**
     * Protected and taking any CategoryBaseBuilder, so a subclass constructor can pass its own
     * builder and have these three fields filled before it adds its own.
     */
    protected Category(CategoryBaseBuilder<?, ? extends Category> builder) {
        super(builder);
        mTitle = builder.mTitle;
        mIcon = builder.mIcon;
        mOoiType = builder.mOoiType;
    }

    public static CategoryBaseBuilder<?, ? extends Category> builder() { return new Builder(); }

    @Override
    public CategoryBaseBuilder<?, ? extends Category> newBuilder() { return new Builder(this); }

    public abstract static class CategoryBaseBuilder<T extends CategoryBaseBuilder<T, V>, V extends Category> extends BaseBuilder<T, V> {

        private String mTitle;
        private Icon mIcon;
        private OoiType mOoiType;

        protected CategoryBaseBuilder() {}

        /**
         * Calls the IdObject copy constructor first so that the id and extra fields come along
         * with the category fields.
         */
        protected CategoryBaseBuilder(Category original) {
            super(original);
            mTitle = original.mTitle;
            mIcon = original.mIcon;
            mOoiType = original.mOoiType;
        }

        @JsonProperty("title") public T title(String title) { mTitle = title; return self(); }
        @JsonProperty("icon") public T icon(Icon icon) { mIcon = icon; return self(); }
        @JsonProperty("ooiType") public T ooiType(OoiType ooiType) { mOoiType = ooiType; return self(); }
    }

    public static final class Builder extends CategoryBaseBuilder<Builder, Category> {

        public Builder() {}

        public Builder(Category original) { super(original); }

        @Override
        public Category build() { return new Category(this); }

        @Override
        protected Builder self() { return this; }
    }
}
