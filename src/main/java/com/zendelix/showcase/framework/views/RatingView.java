/*
 * Shows a rating from 0 to 5 as five star images, each set to a full, half or empty drawable, and
 * can let a tap on a star set the rating. init inflates the layout, collects the five stars in
 * order, reads the interactive flag and the initial rating, chooses 40dp or 20dp drawables by that
 * flag, and then calls setRating. applyRating is the one path that stores the rating, updates the
 * stars and tells the listener. Saved state keeps the rating in a Bundle and reapplies it without
 * notifying.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zendelix.mountnpass.R;
import com.zendelix.showcase.AppStyles;
import com.zendelix.showcase.framework.Logger;

public class RatingView extends LinearLayout implements View.OnClickListener {

    private ImageView[] starViews;
    /**
     * Holds NaN whenever the last applied rating was outside 0..5 and the stars are hidden.
     */
    private double rating;
    private boolean interactive;
    /**
     * -1 marks a drawable as unset, and applyRating checks for it.
     */
    private int fullResId = -1;
    private int halfResId = -1;
    private int emptyResId = -1;
    private OnRatingChangedListener onRatingChangedListener;

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_rating, this);

        starViews = new ImageView[5];
        starViews[0] = (ImageView) findViewById(R.id.star_one);
        starViews[1] = (ImageView) findViewById(R.id.star_two);
        starViews[2] = (ImageView) findViewById(R.id.star_three);
        starViews[3] = (ImageView) findViewById(R.id.star_four);
        starViews[4] = (ImageView) findViewById(R.id.star_five);

        interactive = false;

        // -1 is out of range, so a view with no rating attribute starts with all stars hidden.
        double rating = -1;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AppStyles.Styleable.ratingViewAttrs);
            rating = a.getFloat(1, -1);
            interactive = a.getBoolean(0, false);
            a.recycle();
        }

        fullResId = interactive ? R.drawable.ic_star_full_40dp : R.drawable.ic_star_full_20dp;
        halfResId = interactive ? R.drawable.ic_star_half_40dp : R.drawable.ic_star_half_20dp;
        emptyResId = interactive ? R.drawable.ic_star_empty_40dp : R.drawable.ic_star_empty_20dp;

        // Taps are wired on every star, and onClick decides whether they count.
        for (ImageView starView : starViews) {
            starView.setOnClickListener(this);
        }

        setRating(rating);
    }

    public void setOnRatingChangedListener(OnRatingChangedListener onRatingChangedListener) {
        this.onRatingChangedListener = onRatingChangedListener;
    }

    public void setRating(double rating) {
        applyRating(rating, true);
    }

    /**
     * Does not redraw; the new ids are used from the next applyRating call.
     */
    public void setStarResIds(int fullResId, int halfResId, int emptyResId) {
        this.fullResId = fullResId;
        this.halfResId = halfResId;
        this.emptyResId = emptyResId;
    }

    public void applyRating(double rating, boolean notify) {
        // Ratings outside 0..5 hide all stars
        if (Double.isNaN(rating) || rating < 0 || rating > 5) {
            this.rating = Double.NaN;
            for (ImageView starView : starViews) {
                starView.setVisibility(GONE);
            }
        } else {
            this.rating = rating;
            // For a rating of 3.5, stars 1 to 3 are full because 3 <= 3.5, star 4 is half because
            // 4 - 0.5 <= 3.5, and star 5 is empty; if no half drawable is set, star 4 falls
            // through to empty.
            for (int i = 0; i < starViews.length; i++) {
                starViews[i].setVisibility(VISIBLE);
                double nrStar = (double) (i + 1);
                if (nrStar <= rating) {
                    // If no full drawable is set, the star keeps whatever image it had, and only a
                    // debug message is logged.
                    if (fullResId != -1) {
                        starViews[i].setImageResource(fullResId);
                    } else {
                        Logger.debug(getClass().getName(), "At least the mStarFullResId must be set!");
                    }
                } else if (nrStar - 0.5 <= rating && halfResId != -1) {
                    starViews[i].setImageResource(halfResId);
                } else if (emptyResId != -1) {
                    starViews[i].setImageResource(emptyResId);
                } else {
                    // If no empty drawable is set, stars beyond the rating are hidden.
                    starViews[i].setVisibility(GONE);
                }
            }
        }
        // The listener gets the stored value, which is NaN for an out-of-range input.
        if (notify && onRatingChangedListener != null) {
            onRatingChangedListener.onRatingChanged(this.rating);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // These keys must match the ones read in onRestoreInstanceState.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putDouble("rating", rating);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            state = bundle.getParcelable("instanceState");
            // A missing key yields NaN, which hides the stars, and notify is false so a restore is
            // not reported as a change.
            double rating = bundle.getDouble("rating", Double.NaN);
            applyRating(rating, false);
        }
        // For a Bundle, state now holds the unwrapped superclass state; any other object is passed
        // on unchanged.
        super.onRestoreInstanceState(state);
    }

    public double getRating() {
        return rating;
    }

    @Override
    public void onClick(View v) {
        // Non-interactive or disabled views ignore taps even though the listeners stay attached.
        if (!interactive || !isEnabled()) {
            return;
        }
        for (int i = 0; i < starViews.length; i++) {
            if (v == starViews[i]) {
                // The tapped star's position gives a whole rating, so star index 2 sets 3.0; a
                // half value can only be set through code.
                setRating(i + 1);
                return;
            }
        }
    }

    public interface OnRatingChangedListener {
        void onRatingChanged(double rating);
    }
}
