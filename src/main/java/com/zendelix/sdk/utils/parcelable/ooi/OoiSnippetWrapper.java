/*
 * Parcels any OoiSnippet polymorphically by writing a type tag followed by a type-specific
 * wrapper, and reverses that on read. writeParcel stores the ordinal of the snippet's OoiType,
 * then lets the snippet choose a handler through apply, which wraps it in the matching per-type
 * wrapper. readParcel maps the stored ordinal back to an OoiType and switches on it to know which
 * wrapper class to read next, returning that wrapper's value. The tag and the wrapper written
 * after it must agree, because the read side trusts the tag alone to pick the wrapper type.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.objects.ooi.snippet.AccessibilityReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BasketSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.DocumentSnippet;
import com.zendelix.sdk.objects.ooi.snippet.EventSnippet;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippetAction;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

/**
 * Nothing but the tag and one nested wrapper is written here; field-level layout is left to the
 * per-type wrappers, so this class only needs changing when a snippet type is added or removed.
 */
public class OoiSnippetWrapper extends BaseParcelableWrapper<OoiSnippet> {

    public OoiSnippetWrapper(OoiSnippet value) {
        super(value);
    }

    /**
     * Called from CREATOR below when a parcel is turned back into an OoiSnippetWrapper.
     */
    private OoiSnippetWrapper(Parcel in) {
        super(in);
    }

    @Override
    protected void writeParcel(OoiSnippet value, final Parcel out, final int flags) {
        // The tag is the enum ordinal, so it depends on the declaration order of OoiType and both
        // sides must use the same enum. If TOUR is declared first its tag is 0, and readParcel's
        // values()[0] turns 0 back into TOUR.
        out.writeInt(value.getType().ordinal());
        // apply picks the handle overload for this snippet, and each handler shown writes exactly
        // one parcelable, so the parcel ends up holding one int followed by one wrapper.
        value.apply(new OoiSnippetAction() {
            @Override
            public void handle(TourSnippet snippet) {
                // Every specific handler follows this pattern: wrap the snippet in its per-type
                // wrapper and write it with the caller's flags. The wrapper chosen here must be
                // the one readParcel reads for the same OoiType, here TourSnippetWrapper for TOUR.
                out.writeParcelable(new TourSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(TrackSnippet snippet) {
                out.writeParcelable(new TrackSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(PoiSnippet snippet) {
                out.writeParcelable(new PoiSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(GastronomySnippet snippet) {
                out.writeParcelable(new GastronomySnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(RegionSnippet snippet) {
                out.writeParcelable(new RegionSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(AvalancheReportSnippet snippet) {
                out.writeParcelable(new AvalancheReportSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(AccessibilityReportSnippet snippet) {
                // This handler sits near the top while its ACCESSIBILITY_REPORT case sits at the
                // end of readParcel's switch; the order of handlers and cases does not matter
                // because reading is keyed by the tag, not by position.
                out.writeParcelable(new AccessibilityReportSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(CommentSnippet snippet) {
                out.writeParcelable(new CommentSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(ConditionSnippet snippet) {
                // ConditionSnippetWrapper lays out the condition's own fields; the CONDITION case
                // in readParcel reads it back with that class's loader.
                out.writeParcelable(new ConditionSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(EventSnippet snippet) {
                out.writeParcelable(new EventSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(LodgingSnippet snippet) {
                out.writeParcelable(new LodgingSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(OfferSnippet snippet) {
                out.writeParcelable(new OfferSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(StorySnippet snippet) {
                out.writeParcelable(new StorySnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(SkiResortSnippet snippet) {
                out.writeParcelable(new SkiResortSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(LiteratureSnippet snippet) {
                out.writeParcelable(new LiteratureSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(BasketSnippet snippet) {
                out.writeParcelable(new BasketSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(HutSnippet snippet) {
                out.writeParcelable(new HutSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(UserSnippet snippet) {
                out.writeParcelable(new UserSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(OrganizationSnippet snippet) {
                out.writeParcelable(new OrganizationSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(GuideSnippet snippet) {
                out.writeParcelable(new GuideSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(CustomPageSnippet snippet) {
                out.writeParcelable(new CustomPageSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(LandingPageSnippet snippet) {
                out.writeParcelable(new LandingPageSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(KnowledgePageSnippet snippet) {
                out.writeParcelable(new KnowledgePageSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(FacilitySnippet snippet) {
                out.writeParcelable(new FacilitySnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(TaskSnippet snippet) {
                out.writeParcelable(new TaskSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(ImageSnippet snippet) {
                out.writeParcelable(new ImageSnippetWrapper(snippet), flags);
            }

            @Override
            public void handle(DocumentSnippet snippet) {
                out.writeParcelable(new DocumentSnippetWrapper(snippet), flags);
            }

            // The generic OoiSnippet overload writes an OtherSnippetWrapper and pairs with the
            // OTHER case in readParcel. A snippet whose getType is TOUR but which lands here would
            // write TOUR's tag before an OtherSnippetWrapper, and the TOUR case would then fail
            // casting that parcelable to TourSnippetWrapper.
            @Override
            public void handle(OoiSnippet snippet) {
                out.writeParcelable(new OtherSnippetWrapper(snippet), flags);
            }
        });
    }

    @Override
    protected OoiSnippet readParcel(Parcel in) {
        // The ordinal is turned back into the enum by indexing values(); a number outside the
        // enum's range, such as a negative value read from a misaligned parcel, throws
        // ArrayIndexOutOfBoundsException rather than reaching the null return.
        OoiType type = OoiType.values()[in.readInt()];

        // Each case reads the parcelable with its wrapper's own class loader so that wrapper's
        // CREATOR can be found, then unwraps it with value(). The assignment to the typed local is
        // an unchecked cast, so a wrapper of another class in this slot raises ClassCastException.
        switch (type) {
            case TOUR:
                TourSnippetWrapper tour = in.readParcelable(TourSnippetWrapper.class.getClassLoader());
                return tour.value();
            case TRACK:
                TrackSnippetWrapper track = in.readParcelable(TrackSnippetWrapper.class.getClassLoader());
                return track.value();
            case POI:
                PoiSnippetWrapper poi = in.readParcelable(PoiSnippetWrapper.class.getClassLoader());
                return poi.value();
            case GASTRONOMY:
                GastronomySnippetWrapper gastronomy = in.readParcelable(GastronomySnippetWrapper.class.getClassLoader());
                return gastronomy.value();
            case REGION:
                RegionSnippetWrapper region = in.readParcelable(RegionSnippetWrapper.class.getClassLoader());
                return region.value();
            case AVALANCHE_REPORT:
                AvalancheReportSnippetWrapper avalancheReport = in.readParcelable(AvalancheReportSnippetWrapper.class.getClassLoader());
                return avalancheReport.value();
            case COMMENT:
                CommentSnippetWrapper comment = in.readParcelable(CommentSnippetWrapper.class.getClassLoader());
                return comment.value();
            case CONDITION:
                ConditionSnippetWrapper condition = in.readParcelable(ConditionSnippetWrapper.class.getClassLoader());
                return condition.value();
            case EVENT:
                EventSnippetWrapper event = in.readParcelable(EventSnippetWrapper.class.getClassLoader());
                return event.value();
            case LODGING:
                LodgingSnippetWrapper lodging = in.readParcelable(LodgingSnippetWrapper.class.getClassLoader());
                return lodging.value();
            case OFFER:
                OfferSnippetWrapper offer = in.readParcelable(OfferSnippetWrapper.class.getClassLoader());
                return offer.value();
            case STORY:
                StorySnippetWrapper story = in.readParcelable(StorySnippetWrapper.class.getClassLoader());
                return story.value();
            case SKIRESORT:
                SkiResortSnippetWrapper skiResort = in.readParcelable(SkiResortSnippetWrapper.class.getClassLoader());
                return skiResort.value();
            case LITERATURE:
                LiteratureSnippetWrapper literature = in.readParcelable(LiteratureSnippetWrapper.class.getClassLoader());
                return literature.value();
            case BASKET:
                BasketSnippetWrapper basket = in.readParcelable(BasketSnippetWrapper.class.getClassLoader());
                return basket.value();
            case HUT:
                HutSnippetWrapper hut = in.readParcelable(HutSnippetWrapper.class.getClassLoader());
                return hut.value();
            case USER:
                UserSnippetWrapper user = in.readParcelable(UserSnippetWrapper.class.getClassLoader());
                return user.value();
            case ORGANIZATION:
                OrganizationSnippetWrapper organization = in.readParcelable(OrganizationSnippetWrapper.class.getClassLoader());
                return organization.value();
            case GUIDE:
                GuideSnippetWrapper guide = in.readParcelable(GuideSnippetWrapper.class.getClassLoader());
                return guide.value();
            case CUSTOM_PAGE:
                CustomPageSnippetWrapper customPage = in.readParcelable(CustomPageSnippetWrapper.class.getClassLoader());
                return customPage.value();
            case LANDING_PAGE:
                LandingPageSnippetWrapper landingPage = in.readParcelable(LandingPageSnippetWrapper.class.getClassLoader());
                return landingPage.value();
            case KNOWLEDGE_PAGE:
                KnowledgePageSnippetWrapper knowledgePage = in.readParcelable(KnowledgePageSnippetWrapper.class.getClassLoader());
                return knowledgePage.value();
            case FACILITY:
                FacilitySnippetWrapper facility = in.readParcelable(FacilitySnippetWrapper.class.getClassLoader());
                return facility.value();
            case TASK:
                TaskSnippetWrapper task = in.readParcelable(TaskSnippetWrapper.class.getClassLoader());
                return task.value();
            case IMAGE:
                ImageSnippetWrapper image = in.readParcelable(ImageSnippetWrapper.class.getClassLoader());
                return image.value();
            case DOCUMENT:
                DocumentSnippetWrapper document = in.readParcelable(DocumentSnippetWrapper.class.getClassLoader());
                return document.value();
            case ACCESSIBILITY_REPORT:
                AccessibilityReportSnippetWrapper accessibilityReport = in.readParcelable(AccessibilityReportSnippetWrapper.class.getClassLoader());
                return accessibilityReport.value();
            // OTHER is the read-side partner of the generic OoiSnippet handler and returns
            // whatever OtherSnippetWrapper rebuilt.
            case OTHER:
                OtherSnippetWrapper other = in.readParcelable(OtherSnippetWrapper.class.getClassLoader());
                return other.value();
        }

        // Reached only when the tag maps to an OoiType constant with no case above; the caller
        // then gets null as the snippet, and the wrapper written after the tag stays unread.
        return null;
    }

    /**
     * Android finds this public static field by the name CREATOR when unparcelling an
     * OoiSnippetWrapper; createFromParcel delegates to the private Parcel constructor and newArray
     * only allocates.
     */
    public static final Parcelable.Creator<OoiSnippetWrapper> CREATOR = new Parcelable.Creator<OoiSnippetWrapper>() {
        public OoiSnippetWrapper createFromParcel(Parcel in) {
            return new OoiSnippetWrapper(in);
        }

        public OoiSnippetWrapper[] newArray(int size) {
            return new OoiSnippetWrapper[size];
        }
    };
}
