/*
 * Tour card that adds an optional premium or top banner, duration, length, ascent and descent, and
 * one row of difficulty, plan or stage, and open-state labels. Metrics always count as two rows,
 * showing a hyphen and an unknown content description when data is missing. The label row counts
 * once and shares the rating row's slot, which the base class uses to decide after layout whether
 * the distance line still fits.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.showcase.content.OoiLabel;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.showcase.framework.ColorParser;
import com.zendelix.showcase.framework.ScreenUtils;

import java.util.Locale;

public class TourSnippetView extends SnippetCardView {

    private TextView durationView;
    private TextView lengthView;
    private TextView ascentView;
    private TextView descentView;
    private PropertyView difficultyView;
    private PropertyView additionalLabelView;
    private PropertyView closedLabelView;

    TourSnippetView(ConstraintLayout container) {
        super(container);

        durationView = (TextView) container.findViewById(R.id.text_duration);
        lengthView = (TextView) container.findViewById(R.id.text_length);
        ascentView = (TextView) container.findViewById(R.id.text_ascent);
        descentView = (TextView) container.findViewById(R.id.text_descent);
        difficultyView = (PropertyView) container.findViewById(R.id.text_difficulty);
        additionalLabelView = (PropertyView) container.findViewById(R.id.text_additional_label);
        closedLabelView = (PropertyView) container.findViewById(R.id.text_closed_label);
    }

    @Override
    public void handle(TourSnippet oox) {
        // Runs the base rating and distance first, so `hasRating` is known before the label row is
        // accounted for.
        super.handle(oox);

        // Premium takes precedence over top. Both use auto-sized text with a fixed background and
        // text color.
        if (oox.hasLabel(Label.PREMIUM)) {
            setTitleAutoSized(context, context.getString(R.string.premium),
                ContextCompat.getColor(context, R.color.oa_premium_gold),
                ContextCompat.getColor(titleView.getContext(), R.color.oa_black));
        } else if (oox.hasLabel(Label.TOP)) {
            final int backgroundColor = ContextCompat.getColor(context, R.color.oa_black);
            int textColor = ContextCompat.getColor(context, R.color.oa_white);
            // In night mode the white text is swapped for its contrast color from `ColorParser`.
            if (ScreenUtils.isNightMode(context)) {
                textColor = ColorParser.getContrastColor(textColor);
            }
            setTitleAutoSized(context, context.getString(R.string.label_top).toUpperCase(Locale.ENGLISH), backgroundColor, textColor);
        }

        final Metrics metrics = oox.getMetrics();
        if (metrics != null) {
            Duration duration = metrics.getDuration();
            if (duration != null) {
                // Only the minimal duration is shown; the content description adds a spoken form
                // for accessibility.
                durationView.setText(durationFormatter.fromMinutes(duration.getMinimal()).formatDuration());

                durationView.setContentDescription(context.getString(R.string.duration) + " " +
                    durationFormatter.fromMinutes(duration.getMinimal()).formatDurationAsAccessibilityString(false));
            } else {
                durationView.setText(R.string.no_value_hyphen);
            }

            int length = metrics.getLength();
            // Length is an int in meters and is always present whenever metrics exist.
            lengthView.setText(distanceFormatter.fromMeters(length));

            // The content description reuses the already formatted text, so both stay in step.
            lengthView.setContentDescription(context.getString(R.string.tacho_total_distance) + " " + lengthView.getText());

            Elevation elevation = metrics.getElevation();
            // Ascent and descent come together from the elevation object, so both fall back
            // together when it is absent.
            if (elevation != null) {
                ascentView.setText(elevationFormatter.fromMeters(elevation.getAscent()));
                ascentView.setContentDescription(context.getString(R.string.ascent) + " " + ascentView.getText());
                descentView.setText(elevationFormatter.fromMeters(elevation.getDescent()));
                descentView.setContentDescription(context.getString(R.string.descent) + " " + descentView.getText());
            } else {
                ascentView.setText(R.string.no_value_hyphen);
                ascentView.setContentDescription(context.getString(R.string.ascent) + " " + context.getString(com.zendelix.skyline.R.string.unknown));

                descentView.setText(R.string.no_value_hyphen);
                descentView.setContentDescription(context.getString(R.string.descent) + " " + context.getString(com.zendelix.skyline.R.string.unknown));
            }
        } else {
            // Without metrics, all four values show a hyphen and announce unknown.
            durationView.setText(R.string.no_value_hyphen);
            durationView.setContentDescription(context.getString(R.string.duration) + " " + context.getString(com.zendelix.skyline.R.string.unknown));

            lengthView.setText(R.string.no_value_hyphen);
            lengthView.setContentDescription(context.getString(R.string.tacho_total_distance) + " " + context.getString(com.zendelix.skyline.R.string.unknown));

            ascentView.setText(R.string.no_value_hyphen);
            ascentView.setContentDescription(context.getString(R.string.ascent) + " " + context.getString(com.zendelix.skyline.R.string.unknown));

            descentView.setText(R.string.no_value_hyphen);
            descentView.setContentDescription(context.getString(R.string.descent) + " " + context.getString(com.zendelix.skyline.R.string.unknown));
        }

        // Duration, length, ascent and descent fill two rows whether or not data is present.
        this.usedLines += 2;

        boolean hasLabel = false;
        OoiLabel label = OoiLabel.fromDifficulty(oox);
        // Difficulty is shown only when the label reports it applied to the view.
        if (label.applyToPropertyView(context, difficultyView, true)) {
            setViewVisibility(difficultyView, View.VISIBLE);
            hasLabel = true;
        } else {
            setViewVisibility(difficultyView, View.GONE);
        }
        // The additional label prefers the plan label, then a stages tour, then a non-empty stage
        // info; only one is shown.
        if (oox.hasLabel(Label.PLAN)) {
            setViewVisibility(additionalLabelView, View.VISIBLE);
            additionalLabelView.update(
                context.getString(R.string.tour_plan).toUpperCase(),
                ContextCompat.getColor(context, R.color.oa_gray_57),
                ContextCompat.getColor(context, R.color.oa_white),
                true);
            hasLabel = true;
        } else if (oox.isStagesTour()) {
            setViewVisibility(additionalLabelView, View.VISIBLE);
            additionalLabelView.updateWithText(R.string.stagesTour, true);
            hasLabel = true;
        } else if (oox.getStageTourInfo() != null && !oox.getStageTourInfo().isEmpty()) {
            setViewVisibility(additionalLabelView, View.VISIBLE);
            additionalLabelView.updateWithText(R.string.stage, true);
            hasLabel = true;
        } else {
            setViewVisibility(additionalLabelView, View.GONE);
        }

        // A null open state or UNKNOWN hides the closed label.
        if (oox.getOpenState() != null) {
            final OpenState openState = oox.getOpenState();

            if (openState != null && openState != OpenState.UNKNOWN) {
                setViewVisibility(closedLabelView, View.VISIBLE);
                // Each known open state gets its own text and dot color.
                switch (openState) {
                    case CLOSED:
                        closedLabelView.updateWithDot(R.string.openedState_closed, ContextCompat.getColor(context, R.color.oa_open_state_closed), true);
                        break;
                    case OPENED:
                        closedLabelView.updateWithDot(R.string.openedState_opened, ContextCompat.getColor(context, R.color.oa_open_state_opened), true);
                        break;
                    case PARTLY_OPENED:
                        closedLabelView.updateWithDot(R.string.partly_open, ContextCompat.getColor(context, R.color.oa_open_state_partly), true);
                        break;
                }
                hasLabel = true;
            } else {
                setViewVisibility(closedLabelView, View.GONE);
            }
        } else {
            setViewVisibility(closedLabelView, View.GONE);
        }

        // Labels take the rating row when there is no rating, so that row is counted once either
        // way. For example, rating plus labels gives 1 plus 2 metric rows, which is 3; with a
        // two-line title that makes 5 and the distance line is hidden.
        if (hasLabel) {
            if (!hasRating) {
                // someone must take this row
                this.usedLines++;
            }
            this.hasRating = true;
        } else {
            if (hasRating) {
                // With a rating but no labels, 20dp of top padding is added to the distance line.
                distanceView.setPadding(distanceView.getPaddingLeft(), DisplayUtils.dpToPx(context, 20.0f),
                    distanceView.getPaddingRight(), distanceView.getPaddingBottom());
            }
        }
    }

    private void setViewVisibility(View view, int visibility) {
        // Tolerates a missing view and only sets visibility when it differs.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }
}
