/*
 * Splits its width between two colored child views whose layout weights are a fraction and its
 * complement, which draws a two-tone bar. init reads an integer percentage and two colors from the
 * styled attributes, uses app color resources when a color is 0, and adds the two children in
 * order. setPercentage and the color setters then find those children by index 0 and 1, so they
 * depend on init having added them first.
 */
package com.zendelix.showcase.framework.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.zendelix.mountnpass.R;
import com.zendelix.showcase.AppStyles;

public class PercentageView extends LinearLayout {

    public PercentageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        float percentage = 0;
        int colorOne = 0;
        int colorTwo = 0;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, AppStyles.Styleable.percentageViewAttrs);
            // Values above 100 are capped before being turned into a fraction, so 150 becomes 100
            // and then 1.0.
            percentage = Math.min(a.getInt(2, 0), 100);
            percentage = percentage / 100;

            colorOne = a.getColor(0, 0);
            colorTwo = a.getColor(1, 0);

            a.recycle();
        }

        // With a weight sum of 1 the weights act as shares of the width, so a percentage of 40
        // gives the first view 0.4 of it and the second 0.6.
        setWeightSum(1.0f);

        View viewOne = new View(context);
        LayoutParams params1 = new LayoutParams(0, LayoutParams.MATCH_PARENT, percentage);
        // A color of 0 is also what getColor returned when the attribute was missing, so it always
        // selects the fallback resource and cannot be set explicitly.
        if (colorOne != 0) {
            viewOne.setBackgroundColor(colorOne);
        } else {
            viewOne.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.percentage_color_one));
        }

        View viewTwo = new View(context);
        LayoutParams params2 = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f - percentage);
        if (colorTwo != 0) {
            viewTwo.setBackgroundColor(colorTwo);
        } else {
            viewTwo.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.percentage_color_two));
        }

        addView(viewOne, params1);
        addView(viewTwo, params2);
    }

    /**
     * Applies the same cap as init and only changes the weights on the existing params; setting
     * the params again requests a new layout.
     */
    public void setPercentage(int percentage) {
        float percent = Math.min(percentage, 100);
        percent = percent / 100;

        View viewOne = getChildAt(0);
        View viewTwo = getChildAt(1);

        LayoutParams paramsOne = (LayoutParams) viewOne.getLayoutParams();
        LayoutParams paramsTwo = (LayoutParams) viewTwo.getLayoutParams();

        paramsOne.weight = percent;
        paramsTwo.weight = 1.0f - percent;

        viewOne.setLayoutParams(paramsOne);
        viewTwo.setLayoutParams(paramsTwo);
    }

    /**
     * Takes a color resource id and resolves it, unlike the XML attributes, which give color
     * values directly.
     */
    public void setColorOne(int colorResId) {
        getChildAt(0).setBackgroundColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public void setColorTwo(int colorResId) {
        getChildAt(1).setBackgroundColor(ContextCompat.getColor(getContext(), colorResId));
    }
}
