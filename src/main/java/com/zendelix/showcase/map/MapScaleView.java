/*
 * Draws a map scale bar centred in the view: a horizontal line with two end ticks and a distance
 * label above it. updateScale takes the map resolution in meters per dp and picks a round distance
 * in the current unit system, metres for metric or feet and miles for imperial. It stores the
 * formatted label and the matching bar width in pixels, then invalidates. The unit system and
 * length formatter are read at construction. They are read again whenever the distance unit
 * preference changes while the view is attached, and the last scale is then recomputed.
 */
package com.zendelix.showcase.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.zendelix.units2.UnitConversions;
import com.zendelix.formatter.Formatter;
import com.zendelix.formatter.LengthFormatter;
import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.mountnpass.R;
import com.zendelix.units.UnitSystem;

public class MapScaleView extends View implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * The widest the bar may get, 70 dp in pixels. updateScale picks the round distance that fits
     * within this width.
     */
    private final float maxBarWidth;
    /**
     * Used as the bar's baseline. The ticks rise to 60 percent of it and the label baseline sits
     * at 85 percent.
     */
    private final float barHeight;
    /**
     * Starts at the maximum, so the bar is drawn at full width with an empty label until the first
     * updateScale.
     */
    private float barWidth;

    private Paint paint;
    private LengthFormatter formatter;
    private String label;

    private UnitSystem unitSystem;

    /**
     * The last resolution passed to updateScale, so a unit change can redraw with it.
     */
    private double metersPerDp;

    public MapScaleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.maxBarWidth = DisplayUtils.dpToPx(getContext(), 70f);
        this.barHeight = DisplayUtils.dpToPx(getContext(), 17f);
        this.barWidth = maxBarWidth;
        this.paint = new Paint();

        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.oa_gray_4b));
        paint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1f));
        paint.setTextSize(DisplayUtils.dpToPx(getContext(), 12.5f));

        this.label = "";
        // NaN marks that updateScale has not run yet. onSharedPreferenceChanged skips the
        // recompute in that case.
        this.metersPerDp = Double.NaN;

        loadUnits(context);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Centres the bar horizontally. For example, a 300 px canvas and a 100 px bar give a left
        // of 100 and a right of 200.
        float left = (canvas.getWidth() - barWidth) / 2;
        float right = (canvas.getWidth() + barWidth) / 2;
        float bottom = barHeight;

        canvas.drawLine(left, bottom, right, bottom, paint);
        // Each tick is moved inward by half the stroke width so its whole stroke stays within the
        // bar ends.
        canvas.drawLine(left + paint.getStrokeWidth() / 2, bottom * 0.6f, left + paint.getStrokeWidth() / 2, bottom, paint);
        canvas.drawLine(right - paint.getStrokeWidth() / 2, bottom * 0.6f, right - paint.getStrokeWidth() / 2, bottom, paint);

        float measuredTextWidth = paint.measureText(label);
        // The label is centred on its own measured width, independently of the bar width.
        float textOffset = (canvas.getWidth() - measuredTextWidth) / 2;
        canvas.drawText(label, textOffset, bottom * 0.85f, paint);
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Listening only while attached. The matching unregister in onDetachedFromWindow stops
        // preference changes from reaching a detached view.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The unit system and the length formatter come from the same Formatter instance, so the
     * chosen steps and the label units agree.
     */
    private void loadUnits(Context context)
    {
        Formatter formatter = Formatter.create(context);
        this.unitSystem = formatter.getUnitSystem();
        this.formatter = formatter.getLengthFormatter();
    }

    /**
     * A single paint draws the line, the ticks and the label, so all three change colour. There is
     * no invalidate here, so the new colour shows on the next draw.
     */
    protected void setPaintColor(int color)
    {
        paint.setColor(color);
    }

    /**
     * Picks the largest round distance that the maximum bar width covers (the smallest one when
     * even that is wider), then sizes the bar to it. Example: metersPerDp 1 on a 2x screen gives
     * 0.5 m per pixel; the 140 px maximum covers 70 m, so 50 m is chosen and the bar becomes 100 px.
     */
    public void updateScale(double metersPerDp)
    {
        // dpToPx of 1 dp is the number of pixels per dp, so dividing by it gives meters per pixel.
        // For example, 6 m per dp at 3 px per dp gives 2 m per pixel.
        double metersPerPixel = metersPerDp / DisplayUtils.dpToPx(getContext(), 1f);
        // The distance the maximum bar width covers. Each branch below picks the round value just
        // below its threshold; for example, 350 m chooses 200 m.
        double maxRange = maxBarWidth * metersPerPixel;
        double scaledMeter = 0;
        switch (unitSystem) {
            case METRIC:
                if (maxRange < 20) {
                    scaledMeter = 10;
                }
                else if (maxRange < 50) {
                    scaledMeter = 20;
                }
                else if (maxRange < 100) {
                    scaledMeter = 50;
                }
                else if (maxRange < 200) {
                    scaledMeter = 100;
                }
                else if (maxRange < 500) {
                    scaledMeter = 200;
                }
                else if (maxRange < 1000) {
                    scaledMeter = 500;
                }
                else if (maxRange < 2000) {
                    scaledMeter = 1000;
                }
                else if (maxRange < 5000) {
                    scaledMeter = 2000;
                }
                else if (maxRange < 10000) {
                    scaledMeter = 5000;
                }
                else if (maxRange < 20000) {
                    scaledMeter = 10000;
                }
                else if (maxRange < 50000) {
                    scaledMeter = 20000;
                }
                else if (maxRange < 100000) {
                    scaledMeter = 50000;
                }
                else if (maxRange < 200000) {
                    scaledMeter = 100000;
                }
                else if (maxRange < 500000) {
                    scaledMeter = 200000;
                }
                else if (maxRange < 1000000) {
                    scaledMeter = 500000;
                }
                else if (maxRange < 2000000) {
                    // Above one million meters the steps go in whole millions up to five, instead
                    // of the 1, 2, 5 pattern used below.
                    scaledMeter = 1000000;
                }
                else if (maxRange < 3000000) {
                    scaledMeter = 2000000;
                }
                else if (maxRange < 4000000) {
                    scaledMeter = 3000000;
                }
                else if (maxRange < 5000000) {
                    scaledMeter = 4000000;
                }
                else {
                    scaledMeter = 5000000;
                }
                break;
            case IMPERIAL:
                // The range is converted to feet and one mile is expressed in feet (5280), so all
                // thresholds below compare in feet.
                double feet = UnitConversions.length().metersToFeet(maxRange);
                double mile = UnitConversions.length().milesToFeet(1.0d);
                double scaledFeet;

                if (feet < 20) {
                    scaledFeet = 10;
                }
                else if (feet < 50) {
                    scaledFeet = 20;
                }
                else if (feet < 100) {
                    scaledFeet = 50;
                }
                else if (feet < 200) {
                    scaledFeet = 100;
                }
                else if (feet < 500) {
                    scaledFeet = 200;
                }
                else if (feet < 1000) {
                    scaledFeet = 500;
                }
                else if (feet < 2000) {
                    scaledFeet = 1000;
                }
                else if (feet < 3000) {
                    // Between 3000 ft and one mile, 3000 ft is chosen. For example, a 1000 m range
                    // is about 3281 ft, which selects 3000 ft, about 914 m.
                    scaledFeet = 2000;
                }
                else if (feet < mile) {
                    scaledFeet = 3000;
                }
                else if (feet < 2 * mile) {
                    scaledFeet = mile;
                }
                else if (feet < 5 * mile) {
                    scaledFeet = 2 * mile;
                }
                else if (feet < 10 * mile) {
                    scaledFeet = 5 * mile;
                }
                else if (feet < 20 * mile) {
                    scaledFeet = 10 * mile;
                }
                else if (feet < 50 * mile) {
                    scaledFeet = 20 * mile;
                }
                else if (feet < 100 * mile) {
                    scaledFeet = 50 * mile;
                }
                else if (feet < 200 * mile) {
                    scaledFeet = 100 * mile;
                }
                else if (feet < 500 * mile) {
                    scaledFeet = 200 * mile;
                }
                else if (feet < 1000 * mile) {
                    scaledFeet = 500 * mile;
                }
                else if (feet < 2000 * mile) {
                    scaledFeet = 1000 * mile;
                }
                else if (feet < 3000 * mile) {
                    scaledFeet = 2000 * mile;
                }
                else {
                    scaledFeet = 3000 * mile;
                }
                // Converting the round feet value back to meters lets the label formatter and the
                // bar width calculation below work in meters for both systems.
                scaledMeter = UnitConversions.length().feetToMeters(scaledFeet);
                break;
            // Any other unit system gives 0, which means a zero-width bar and a label formatted
            // from 0.
            default:
                scaledMeter = 0;
                break;
        }

        this.label = formatter.fromMetersScaled(scaledMeter);
        // Converts the chosen distance back to pixels. In the javadoc example, 50 m at 0.5 m per
        // pixel gives 100 px.
        this.barWidth = (float) (scaledMeter / metersPerPixel);
        this.metersPerDp = metersPerDp;
        invalidate();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // A null key is handled the same way as a change to the unit system key.
        if (key == null || key.equals(getContext().getString(R.string.preference_key_app_general_distance_unit_system))) {
            loadUnits(getContext());
            if (!Double.isNaN(metersPerDp)) {
                updateScale(metersPerDp);
            }
        }
    }
}
