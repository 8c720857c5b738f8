/*
 * Each bind calls apply. When the snippet's type differs from the current one, setType rebuilds
 * the whole view: the base teaser, the rows layout for that type, and a fresh list of parts. apply
 * then loads or clears the primary image and passes the snippet, with the debug id flag, to every
 * part. type, parts and imageView are shared between setType and apply, so the parts always belong
 * to the layout currently inflated.
 */
package com.zendelix.showcase.content.snippet.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.formatter.Formatter;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.showcase.content.SnippetBindable;

import java.util.ArrayList;
import java.util.List;

/**
 * The teaser of one snippet: image, title, category and region, and the rows of its type, each
 * filled by a card part (TourSnippetView, PoiSnippetView, ...). The layout follows the type of the
 * snippet shown.
 */
public class OoiSnippetView extends FrameLayout implements SnippetBindable {

    /**
     * This is null until the first setType; the XML constructor leaves it null, so the first apply
     * builds the layout.
     */
    @Nullable
    private OoiType type;
    /**
     * setType fills this in order: the category-and-region part first, then the type card when the
     * type has one.
     */
    private final List<SnippetCardView> parts = new ArrayList<>();
    private ImageView imageView;
    /**
     * The flag is read on each apply, so a change takes effect at the next bind.
     */
    private boolean showIds;

    /**
     * The layout for the given type is built at once, unlike the XML constructor, which waits for
     * the first apply.
     */
    public OoiSnippetView(Context context, OoiType type, int teaserSize) {
        super(context);
        setType(type);
    }

    public OoiSnippetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDebugShowIds(boolean showIds) {
        this.showIds = showIds;
    }

    private void setType(OoiType newType) {
        type = newType;
        // The old views and old parts are dropped together, so no part keeps working on a
        // discarded layout.
        removeAllViews();
        parts.clear();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout is inflated without attaching and then added by hand, so the cast gets the
        // ConstraintLayout root and not this FrameLayout.
        ConstraintLayout container = (ConstraintLayout) inflater.inflate(R.layout.view_ooi_snippet, this, false);
        addView(container);
        imageView = container.findViewById(R.id.image);
        // 0 means no extra rows, as for STORY, POI and REGION.
        int rows = rowsLayout(newType);
        if (rows != 0) {
            // The rows are inflated into snippet_rows before the parts are created, so their views
            // already exist in the container the parts receive.
            inflater.inflate(rows, (ViewGroup) container.findViewById(R.id.snippet_rows), true);
        }
        parts.add(new CategoryAndRegionSnippetContent(container));
        SnippetCardView card = typeCard(newType, container);
        if (card != null) {
            parts.add(card);
        }
    }

    /**
     * Five types (TASK, LODGING, OFFER, LITERATURE, ORGANIZATION) share the info rows; any type
     * not listed returns 0.
     */
    private static int rowsLayout(OoiType type) {
        switch (type) {
            case TOUR:
                return R.layout.view_snippet_rows_tour;
            case TASK:
            case LODGING:
            case OFFER:
            case LITERATURE:
            case ORGANIZATION:
                return R.layout.view_snippet_rows_info;
            case SKIRESORT:
                return R.layout.view_snippet_rows_skiresort;
            case OTHER:
                return R.layout.view_snippet_rows_other;
            case BASKET:
                return R.layout.view_snippet_rows_basket;
            default:
                return 0;
        }
    }

    @Nullable
    private static SnippetCardView typeCard(OoiType type, ConstraintLayout container) {
        switch (type) {
            case TOUR:
                return new TourSnippetView(container);
            case STORY:
                return new StorySnippetView(container);
            case TASK:
                return new TaskSnippetView(container);
            case POI:
                return new PoiSnippetView(container);
            case REGION:
                return new RegionSnippetView(container);
            case LODGING:
                return new LodgingSnippetView(container);
            case OFFER:
                return new OfferSnippetView(container);
            case LITERATURE:
                return new LiteratureSnippetView(container);
            case SKIRESORT:
                return new SkiResortSnippetView(container);
            case ORGANIZATION:
                return new OrganizationSnippetView(container);
            case OTHER:
                return new OtherSnippetView(container);
            case BASKET:
                return new IconAndCountSnippetContent(container);
            default:
                return null;
        }
    }

    @Override
    public void apply(OAX oax, GlideRequests glide, Formatter formatter, OoiSnippet snippet) {
        // The view is rebuilt only on a type change, so a recycled view showing the same type
        // keeps its layout and parts.
        if (snippet.getType() != type) {
            setType(snippet.getType());
        }
        if (snippet.getPrimaryImage() != null) {
            glide.load(OAImage.builder(snippet.getPrimaryImage().getId()).build()).into(imageView);
        } else {
            // Clearing cancels any pending load for this recycled view, so an earlier snippet's
            // image cannot appear later; the drawable is then removed as well.
            glide.clear(imageView);
            imageView.setImageDrawable(null);
        }
        for (SnippetCardView part : parts) {
            // The id flag is set before apply, so each part renders with the current setting.
            part.setShowSnippetIds(showIds);
            part.apply(oax, glide, formatter, snippet);
        }
    }
}
