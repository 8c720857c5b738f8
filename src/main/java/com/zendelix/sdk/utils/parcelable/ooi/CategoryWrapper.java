/*
 * Parcels a Category as id, title, OOI type, then its icon split into an id, a url and a colour.
 * The icon id travels inside a nested IdObjectWrapper, whose null flag also records whether the
 * category had an icon at all. Reading rebuilds a plain Category from these fields only.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.category.Icon;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Parcels a category without its subtree: a CategoryTree comes back as a plain Category.
 */
class CategoryWrapper extends BaseParcelableWrapper<Category> {

    CategoryWrapper(Category value) {
        super(value);
    }

    private CategoryWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(Category value, Parcel out, int flags) {
        out.writeString(value.getId());
        out.writeString(value.getTitle());
        Parcels.writeEnum(out, value.getOoiType());
        // The wrapper is written even for a null icon; its flag then marks "no icon", and the url
        // and colour that follow are written as null.
        out.writeParcelable(new IdObjectWrapper(value.getIcon()), flags);
        Icon icon = value.getIcon();
        out.writeString(icon != null ? icon.getUrl() : null);
        out.writeString(icon != null ? icon.getColor() : null);
    }

    @Override
    protected Category readParcel(Parcel in) {
        String id = in.readString();
        String title = in.readString();
        OoiType ooiType = Parcels.readEnum(in, OoiType.class);
        // readParcelable needs the wrapper's class loader to find its CREATOR; the result is never
        // null here, since a wrapper is always written.
        IdObjectWrapper iconId = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        String url = in.readString();
        String color = in.readString();
        // Without an icon id no Icon is built, so a url or colour read alongside it is dropped;
        // with one, the icon keeps only its id, url and colour.
        Icon icon = iconId.value() != null ? Icon.builder().id(iconId.value().getId()).url(url).color(color).build() : null;
        return Category.builder().id(id).title(title).ooiType(ooiType).icon(icon).build();
    }

    /**
     * Android rebuilds the wrapper through this field, looked up by the name CREATOR.
     */
    public static final Parcelable.Creator<CategoryWrapper> CREATOR = new Parcelable.Creator<CategoryWrapper>() {
        public CategoryWrapper createFromParcel(Parcel in) {
            return new CategoryWrapper(in);
        }

        public CategoryWrapper[] newArray(int size) {
            return new CategoryWrapper[size];
        }
    };
}
