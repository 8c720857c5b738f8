/*
 * Binds the shared parts of a snippet card (title, community rating and distance line) and keeps a
 * running count of the text rows the card fills. `apply` or `bindSnippet` resets per-bind state,
 * caches the formatters and writes the title. `dispatchSnippet` then lets the snippet call the
 * `handle` overload for its own type, where subclasses add rows through the protected helpers and
 * raise `usedLines`. After layout, a posted step adds the title's wrapped line count, lets
 * subclasses cap their teaser through `setMaxLines`, and hides the distance line once more than
 * four rows are used.
 */
package com.zendelix.showcase.content.snippet.views;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendelix.framework.LastKnownLocations;
import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.formatter.AltitudeFormatter;
import com.zendelix.formatter.DateFormatter;
import com.zendelix.formatter.Formatter;
import com.zendelix.formatter.LengthFormatter;
import com.zendelix.formatter.PercentFormatter;
import com.zendelix.formatter.TimeFormatter;
import com.zendelix.geo.GeoCalculator;
import com.zendelix.format.Format;
import com.zendelix.format.PlaceholderFormatter;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.PriceInfo;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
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
import com.zendelix.showcase.content.SnippetBindable;
import com.zendelix.showcase.framework.ScreenUtils;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.util.LocationConverter;
import com.zendelix.showcase.framework.views.RatingView;

import java.util.Locale;

/**
 * Implements `OoiSnippetAction` so a snippet can reach the `handle` overload for its concrete
 * type; types that show neither rating nor distance get the empty handlers at the end.
 */
public abstract class SnippetCardView implements OoiSnippetAction, SnippetBindable {

    protected TextView titleView;
    /**
     * `ratingView` and `distanceView` may be null when a card layout lacks them, and `showRating`,
     * `showDistance` and `updateVisibility` check for that.
     */
    RatingView ratingView;
    TextView distanceView;

    /**
     * Rows filled in the current bind. It is reset to 0 in `bindSnippet`, raised by each helper
     * that shows a row, then compared with 4 after layout to decide whether the distance line
     * still fits.
     */
    protected int usedLines = 0;
    /**
     * True once a rating row is shown; `TourSnippetView` also sets it when its label row takes
     * that row.
     */
    boolean hasRating = false;
    protected Context context;

    /**
     * Replaced from the `Formatter` on every bind, so these are only usable after `bindSnippet`
     * has run.
     */
    LengthFormatter distanceFormatter;
    AltitudeFormatter elevationFormatter;
    PercentFormatter metricsFormatter;
    TimeFormatter durationFormatter;
    DateFormatter dateFormatter;

    /**
     * Set through `setShowSnippetIds` and read only when the title is written.
     */
    private boolean showSnippetIds;

    SnippetCardView(ConstraintLayout container) {
        this.titleView = (TextView) container.findViewById(R.id.snippet_title);
        this.ratingView = (RatingView) container.findViewById(R.id.view_community_rating);
        this.distanceView = container.findViewById(R.id.text_distance);
    }

    @Override
    public void apply(OAX oax, GlideRequests glide, Formatter formatter, OoiSnippet oox) {
        // Always dispatches, so the type-specific handlers run on every apply.
        bindSnippet(oax, glide, formatter, oox, true);
    }

    /**
     * With `dispatchSnippet` false this only resets state, caches formatters and sets the title,
     * leaving the handlers to a later `dispatchSnippet` call.
     */
    void bindSnippet(OAX oax, GlideRequests glide, Formatter formatter, OoiSnippet oox, boolean dispatchSnippet) {
        // Reset so a rebound card does not carry rows or rating state over from its previous
        // snippet.
        usedLines = 0;
        hasRating = false;
        this.context = oax.getContext();
        // Clears the verified badge that `handle(OrganizationSnippet)` may have set during an
        // earlier bind.
        titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // From API 29, force-dark is disabled for the title and, in night mode only, a fixed light
        // gray text color is applied instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            titleView.setForceDarkAllowed(false);
            if (ScreenUtils.isNightMode(context)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.oa_gray_f3));
            }
        }

        distanceFormatter = formatter.getLengthFormatter();
        elevationFormatter = formatter.getAltitudeFormatter();
        metricsFormatter = formatter.getPercentFormatter();
        durationFormatter = formatter.getTimeFormatter();
        dateFormatter = formatter.getDateFormatter();

        titleView.setText(oox.getTitle());

        // Prefixes the id in brackets, for example id 42 and title Summit Loop give "[42] Summit
        // Loop".
        if (showSnippetIds) {
            titleView.setText("[" + oox.getId() + "] " + titleView.getText().toString());
        }

        if (dispatchSnippet) {
            dispatchSnippet(oox);
        }
    }

    void dispatchSnippet(OoiSnippet snippet) {
        // Passes this card as the action, so the snippet can call the `handle` overload matching
        // its own type before any line counting happens.
        snippet.apply(this);

        // Update visibility after layouting has been done
        final TextView titleView = this.titleView;
        final TextView distanceView = this.distanceView;
        // Posting to the title view defers the count until layout has wrapped the title, so
        // `getLineCount` reflects real lines; the views are captured in locals when posted.
        titleView.post(() -> this.postLayoutUpdate(snippet, titleView, distanceView));
    }

    private void postLayoutUpdate(OoiSnippet oox, TextView titleView, TextView distanceView) {
        updateLineCounts(oox, titleView, distanceView);
    }

    /**
     * Rated types show both rating and distance; the row count is the same whichever order the two
     * are called in, as `handle(StorySnippet)` shows.
     */
    @Override
    public void handle(TourSnippet oox) {
        showRating(oox);
        showDistance(oox);
    }

    @Override
    public void handle(TrackSnippet oox) {
        showRating(oox);
        showDistance(oox);
    }

    @Override
    public void handle(PoiSnippet oox) {
        showRating(oox);
        showDistance(oox);
    }

    @Override
    public void handle(GastronomySnippet oox) {
        showRating(oox);
        showDistance(oox);
    }

    /**
     * Region, report, offer and basket snippets show only the distance, so no rating row is
     * counted for them.
     */
    @Override
    public void handle(RegionSnippet oox) {
        showDistance(oox);
    }

    @Override
    public void handle(AccessibilityReportSnippet oox) {
        showDistance(oox);
    }

    @Override
    public void handle(AvalancheReportSnippet oox) {
        showDistance(oox);
    }

    @Override
    public void handle(ConditionSnippet oox) {
        showRating(oox);
        showDistance(oox);
    }

    @Override
    public void handle(EventSnippet oox) {
        showRating(oox);
        showDistance(oox);
    }

    @Override
    public void handle(LodgingSnippet oox) {
        showRating(oox);
        showDistance(oox);
    }

    @Override
    public void handle(OfferSnippet oox) {
        showDistance(oox);
    }

    @Override
    public void handle(StorySnippet oox) {
        showDistance(oox);
        showRating(oox);
    }

    @Override
    public void handle(SkiResortSnippet oox) {
        showRating(oox);
        showDistance(oox);
    }

    @Override
    public void handle(LiteratureSnippet oox) {
        showRating(oox);
        showDistance(oox);
    }

    @Override
    public void handle(BasketSnippet oox) {
        showDistance(oox);
    }

    @Override
    public void handle(HutSnippet oox) {
        showRating(oox);
        showDistance(oox);
    }

    @Override
    public void handle(OrganizationSnippet oox) {
        // The verified badge is drawn at the title's end with 6dp padding and counts no extra row.
        if (oox.hasLabel(Label.VERIFIED)) {
            titleView.setCompoundDrawablePadding(DisplayUtils.dpToPx(context, 6.0f));
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_verified, 0);
        }
    }

    void setTitleAutoSized(Context context, String title, int backgroundColor, int textColor) {
        // Ellipsizing is switched off so the auto-sized text is not truncated by the title's
        // ellipsize setting.
        titleView.setEllipsize(null);

        TextViewUtils.setAutoSizedText(context, titleView, title, backgroundColor, textColor, -1, 0.75f, false);
    }

    void setShowSnippetIds(boolean showSnippetIds) {
        this.showSnippetIds = showSnippetIds;
    }

    /**
     * Caps the teaser by title length and rating. A one-line title allows 3 teaser lines, a
     * wrapped title 2, and a rating takes one more, so a two-line rated title leaves 1.
     */
    private void updateLineCounts(OoiSnippet snippet, TextView titleView, TextView distanceView) {
        final int lineCount = titleView.getLineCount();
        int maxLines = lineCount > 1 ? 2 : 3;

        // is there rating/reviews? reduce field count
        if (hasCommunityRating(snippet)) {
            setMaxLines(maxLines - 1);
        } else {
            setMaxLines(maxLines);
        }

        // Title lines are added last, on top of the rows the handlers already counted during
        // dispatch.
        this.usedLines += lineCount;

        // show it depending on space left
        updateVisibility(usedLines, distanceView);
    }

    /**
     * Base cards have no teaser, so the default does nothing.
     */
    protected void setMaxLines(int lines) {
        // overridden by subclasses that limit their teaser text
    }

    /**
     * Category text comes from the snippet's category if any, otherwise from a fixed string for
     * guide, landing and custom pages; the other types get no category text.
     */
    protected void setCategoryAndRegion(TextView categoryView, TextView separator, TextView regionView, OoiSnippet snippet) {
        boolean hasCategory = false;
        boolean hasRegion = false;

        if (categoryView != null && snippet.getCategory() != null) {
            hasCategory = true;
            categoryView.setText(snippet.getCategory().getTitle());
        } else if (categoryView != null && snippet.getType() == OoiType.GUIDE) {
            hasCategory = true;
            categoryView.setText(R.string.guide);
        } else if (categoryView != null && snippet.getType() == OoiType.LANDING_PAGE) {
            hasCategory = true;
            categoryView.setText(R.string.landing_page);
        } else if (categoryView != null && snippet.getType() == OoiType.CUSTOM_PAGE) {
            hasCategory = true;
            categoryView.setText(R.string.custom_page);
        }

        if (regionView != null) {
            RelatedRegion primaryRegion = snippet.getPrimaryRegion();
            String regionName = primaryRegion != null ? primaryRegion.getTitle() : null;

            // For stories the last-modified date replaces the region name in the same view.
            if (snippet.getType() == OoiType.STORY) {
                String date = dateFormatter.fromFormattedString(snippet.getMeta().getTimestamp().getLastModifiedAt()).formatWithFlags();
                regionName = date;
            }

            if (regionName != null) {
                regionView.setText(regionName);
                hasRegion = true;

                // Region and separator are made visible only when a category sits beside them.
                if (hasCategory) {
                    regionView.setVisibility(View.VISIBLE);
                    separator.setVisibility(View.VISIBLE);
                }
            } else {
                // A missing region hides the separator too, so no dangling separator remains next
                // to the category.
                regionView.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
            }
        }

        // Category and region share one row, so at most one row is added.
        if (hasCategory || hasRegion) {
            this.usedLines++;
        }
    }

    void setPrice(TextView priceView, PriceInfo priceInfo) {
        // The price text fills the value-and-unit placeholder of the "from" price string and uses
        // one row.
        if (priceInfo != null && priceInfo.getPriceText() != null) {
            priceView.setVisibility(View.VISIBLE);
            priceView.setText(newFormatBuilder(R.string.snippet_from_price)
                    .valueAndUnitParam(priceInfo.getPriceText())
                    .format());
            this.usedLines++;
        } else {
            priceView.setVisibility(View.GONE);
        }
    }

    protected void setTextIfPresent(TextView textView, String text) {
        // Visible text counts as many rows as its current line count; absent text hides the view
        // and adds nothing.
        final boolean isSet = TextViewUtils.setTextIfPresent(textView, text, false);
        if (isSet) {
            textView.setVisibility(View.VISIBLE);
            this.usedLines += textView.getLineCount();
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    protected PlaceholderFormatter newFormatBuilder(@StringRes int resId) {
        return PlaceholderFormatter.from(context, resId);
    }

    /**
     * Formats the integer with the default locale's digits and grouping.
     */
    String getLocalizedText(int value) {
        return Format.integer().format(Locale.getDefault(), value);
    }

    protected boolean hasCommunityRating(OoiSnippet snippet) {
        // Requires at least one rating, so a community info with a count of 0 shows no stars.
        return snippet.getCommunityInfo() != null && snippet.getCommunityInfo().getRatingCount() > 0;
    }

    private void showRating(OoiSnippet snippet) {
        if (ratingView != null) {
            // A shown rating costs one row and sets `hasRating`, which the tour card reads for its
            // label row.
            if (hasCommunityRating(snippet)) {
                ratingView.setVisibility(View.VISIBLE);

                final double rating = snippet.getCommunityInfo() != null ? snippet.getCommunityInfo().getRating() : 0.0;
                ratingView.setRating((float) rating);

                this.usedLines++;
                this.hasRating = true;
            } else {
                ratingView.setVisibility(View.GONE);
            }
        }
    }

    private void showDistance(OoiSnippet snippet) {
        if (distanceView == null) {
            return;
        }

        // Distance is measured from the last known device location to the snippet's point. It does
        // not count as a row, since its visibility is decided after layout.
        final Location lastKnownLocation = LastKnownLocations.getLastKnownLocation(context);
        if (lastKnownLocation != null && snippet.getPoint() != null) {
            final Location pointLocation = LocationConverter.toLocation(snippet.getPoint());
            final double distance = GeoCalculator.pointToPoint(pointLocation, lastKnownLocation);
            distanceView.setText(newFormatBuilder(R.string.distance_from_here)
                    .valueParam(distanceFormatter.formatMapScale(distance))
                    .format());
        } else {
            // there is no location info (or the object has no point, as a list may not)
            distanceView.setText(newFormatBuilder(R.string.distance_from_here)
                    .valueParam(R.string.abbreviation_not_available)
                    .format());
        }
    }

    private void updateVisibility(int lineCount, TextView dependentView) {
        if (dependentView == null) {
            return;
        }
        // More than four rows hides the dependent view, for example 3 rows from handlers plus a
        // 2-line title gives 5. Visibility is only set when it changes.
        if (lineCount > 4) {
            if (dependentView.getVisibility() != View.GONE) {
                dependentView.setVisibility(View.GONE);
            }
        } else if (dependentView.getVisibility() != View.VISIBLE) {
            dependentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The remaining types get no rating or distance here; subclasses override the ones they
     * display.
     */
    @Override
    public void handle(CommentSnippet oox) {
    }

    @Override
    public void handle(CustomPageSnippet oox) {
    }

    @Override
    public void handle(DocumentSnippet oox) {
    }

    @Override
    public void handle(FacilitySnippet oox) {
    }

    @Override
    public void handle(GuideSnippet oox) {
    }

    @Override
    public void handle(ImageSnippet oox) {
    }

    @Override
    public void handle(KnowledgePageSnippet oox) {
    }

    @Override
    public void handle(LandingPageSnippet oox) {
    }

    @Override
    public void handle(OoiSnippet oox) {
    }

    @Override
    public void handle(TaskSnippet oox) {
    }

    @Override
    public void handle(UserSnippet oox) {
    }
}
