/*
 * Writes and reads the fields shared by every snippet subclass, so that each per-type wrapper in
 * this package only appends its own fields. writeBase writes id, local id and title, then seven
 * nested Parcelable wrappers, then teaser text and the labels as an enum set. readBase consumes
 * the same entries onto a builder the caller created. Any field added, removed or moved in one
 * method must change in the other too, or every later read in the subclass wrapper lands on the
 * wrong data.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetBuilder;

/**
 * The fields every snippet shares, written and read in one fixed order (as in
 * ConditionSnippetWrapper); each snippet wrapper adds its own fields after them.
 */
final class SnippetParcels {

    private SnippetParcels() {}

    static void writeBase(OoiSnippet value, Parcel out, int flags) {
        out.writeString(value.getId());
        // localId goes through the generic get by key with a String cast, and readBase stores it
        // back with set under the same key.
        out.writeString((String) value.get("localId"));
        out.writeString(value.getTitle());
        out.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        out.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        out.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        out.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        out.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
        out.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
        out.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        out.writeString(value.getTeaserText());
        Parcels.writeEnums(out, value.getLabels());
    }

    static void readBase(OoiSnippetBuilder<?, ?> builder, Parcel in) {
        builder.id(in.readString());
        builder.set("localId", in.readString());
        builder.title(in.readString());
        // All seven wrappers are read before any is applied, in exactly the order writeBase wrote
        // them. Each read passes that wrapper class's loader so the Parcel can load the class and
        // its CREATOR.
        CategoryWrapper category = in.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper point = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegion = in.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfo = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());
        builder.category(category.value());
        builder.point(point.value());
        builder.primaryImage(primaryImage.value());
        builder.meta(meta.value());
        builder.primaryRegion(primaryRegion.value());
        builder.communityInfo(communityInfo.value());
        builder.i18n(i18n.value());
        builder.teaserText(in.readString());
        builder.labels(Parcels.readEnumSet(in, Label.class));
    }
}
