/*
 * Carries a ConditionSnippet across an Android Parcel by flattening it field by field and
 * rebuilding it with the snippet builder. writeParcel emits plain strings directly and hands each
 * nested object to its own parcelable wrapper. readParcel consumes the same slots in the same
 * order, unwraps each nested value and feeds everything to ConditionSnippet.builder(). The two
 * methods form one format, so a field added, removed or moved in one must change in the other too.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetBuilder;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

class ConditionSnippetWrapper extends BaseParcelableWrapper<ConditionSnippet> {

    ConditionSnippetWrapper(ConditionSnippet value) {
        super(value);
    }

    private ConditionSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(ConditionSnippet value, Parcel out, int flags) {
        // id and localId come from the generic get lookup and are cast to String, so a non-String
        // stored under either key fails here with a ClassCastException.
        String id = (String) value.get("id");
        String localId = (String) value.get("localId");
        out.writeString(id);
        out.writeString(localId);
        out.writeString(value.getTitle());
        // Each nested object goes out as its own wrapper, one parcelable per slot; readParcel
        // reads them back with each wrapper's class loader in exactly this sequence, because a
        // Parcel is read positionally.
        out.writeParcelable(new CategoryWrapper(value.getCategory()), flags);
        out.writeParcelable(new ApiLocationWrapper(value.getPoint()), flags);
        out.writeParcelable(new IdObjectWrapper(value.getPrimaryImage()), flags);
        out.writeParcelable(new MetaWrapper(value.getMeta()), flags);
        out.writeParcelable(new RelatedRegionWrapper(value.getPrimaryRegion()), flags);
        out.writeParcelable(new CommunityInfoWrapper(value.getCommunityInfo()), flags);
        out.writeParcelable(new I18nWrapper(value.getI18n()), flags);
        out.writeString(value.getTeaserText());
        out.writeString(value.getDayOfInspection());
    }

    @Override
    protected ConditionSnippet readParcel(Parcel in) {
        String id = in.readString();
        String localId = in.readString();
        String title = in.readString();
        CategoryWrapper category = in.readParcelable(CategoryWrapper.class.getClassLoader());
        ApiLocationWrapper apiLocation = in.readParcelable(ApiLocationWrapper.class.getClassLoader());
        IdObjectWrapper primaryImage = in.readParcelable(IdObjectWrapper.class.getClassLoader());
        MetaWrapper meta = in.readParcelable(MetaWrapper.class.getClassLoader());
        RelatedRegionWrapper primaryRegion = in.readParcelable(RelatedRegionWrapper.class.getClassLoader());
        CommunityInfoWrapper communityInfo = in.readParcelable(CommunityInfoWrapper.class.getClassLoader());
        I18nWrapper i18n = in.readParcelable(I18nWrapper.class.getClassLoader());
        String teaserText = in.readString();
        String dayOfInspection = in.readString();

        // localId is restored through set under the same "localId" key that writeParcel read it
        // from with get, so it survives the round trip alongside id.
        return ConditionSnippet.builder()
                .id(id)
                .set("localId", localId)
                .title(title)
                .category(category.value())
                .point(apiLocation.value())
                .primaryImage(primaryImage.value())
                .meta(meta.value())
                .primaryRegion(primaryRegion.value())
                .communityInfo(communityInfo.value())
                .i18n(i18n.value())
                .teaserText(teaserText)
                .dayOfInspection(dayOfInspection)
                .build();
    }

    /**
     * Android finds this public static field by the name CREATOR when unparcelling;
     * createFromParcel routes to the private Parcel constructor and newArray only allocates an
     * empty typed array.
     */
    public static final Parcelable.Creator<ConditionSnippetWrapper> CREATOR = new Parcelable.Creator<ConditionSnippetWrapper>() {
        public ConditionSnippetWrapper createFromParcel(Parcel in) {
            return new ConditionSnippetWrapper(in);
        }

        public ConditionSnippetWrapper[] newArray(int size) {
            return new ConditionSnippetWrapper[size];
        }
    };
}
