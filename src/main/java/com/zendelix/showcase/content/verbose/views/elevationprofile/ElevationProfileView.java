/*
 * Draws a route's elevation profile as an Android ViewGroup: an elevation grid with labels, a
 * distance grid, and the profile line, optionally colored by way type. On top of that it can draw
 * a shaded selected range, a shaded user-progress area, POI markers with labels, and a touch
 * cursor with a distance / elevation readout. setData or setGeoJson turns the geometry into
 * locations, per-point distances and elevation extremes. onMeasure then runs computeAxis and
 * computeGridLayout to fill the axis, step and pixel fields and to size the view, and onDraw reads
 * those fields. Touches store touchPoint and request a new layout, and onDraw reports the cursor's
 * location to listeners. The flags read by setData (withWayInfo, simplification) must be set
 * before it, and setPois works only after data is set.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.zendelix.units2.UnitConversions;
import com.zendelix.formatter.AltitudeFormatter;
import com.zendelix.formatter.Formatter;
import com.zendelix.formatter.LengthFormatter;
import com.zendelix.framework.utils.DisplaySize;
import com.zendelix.mountnpass.R;
import com.zendelix.showcase.framework.ColorParser;
import com.zendelix.showcase.framework.ScreenUtils;
import com.zendelix.showcase.utils.ElevationUtils;
import com.zendelix.showcase.map.geojson.MarkerBitmapFactory;
import com.zendelix.units.LengthType;
import com.zendelix.units.UnitSystem;
import com.zendelix.units.ValueUnitPair;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.ooi.Element;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.LegendEntry;
import com.zendelix.sdk.objects.ooi.WayTypeInfo;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.utils.GeoJsonSimplification;
import com.zendelix.framework.utils.DisplayUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ElevationProfileView extends ViewGroup {

    /**
     * Legend entries keyed by title, filled by setData(Tour) when way info is on; onDraw looks up
     * each way-type element's title here to choose the line color and the legend bitmap shown
     * under the readout.
     */
    private HashMap<String, LegendEntry> elementMap = new HashMap<>();

    /**
     * Receives touch interaction with the elevation profile.
     */
    public interface Listener {
        /**
         * User started moving over the graph
         */
        void onTouchDown();

        /**
         * User stopped moving over the graph
         */
        void onTouchUp();

        /**
         * @param position the location at the touched position
         * @param text     the distance / elevation text displayed above the plot area
         */
        void onPositionChanged(ApiLocation position, String text);
    }

    /**
     * The ways which graphView handles user interactions
     */
    public enum InteractionMode {
        /**
         * do not interact with the user at all
         */
        NONE,
        /**
         * the user can touch anywhere in the view to move the indicator
         */
        TOUCH_EVERYWHERE,
        /**
         * The user needs to touch the indicator to move it
         */
        TOUCH_DOT
    }

    /**
     * cursorBitmap is built once in initialize; the range bitmaps are built by setRange;
     * userDistanceBitmap is built and recycled by setUserDistance; finishBitmap is built lazily in
     * onDraw and recycled on detach.
     */
    private Bitmap cursorBitmap;
    private Bitmap rangeStartBitmap;
    private Bitmap rangeEndBitmap;
    private Bitmap userDistanceBitmap;
    private Bitmap finishBitmap;

    private LengthFormatter unitFormatter;
    private AltitudeFormatter altitudeConverter;
    private UnitSystem unitSystem = null;
    private DecimalFormat decimalFormat;

    /**
     * Elevation extremes in display units: updateFromGeoJson converts them to the imperial
     * altitude unit when the locale is imperial.
     */
    private double minElevation, maxElevation;
    /**
     * Starts at 100; after updateFromGeoJson it holds the route length in the formatter's scaled
     * distance unit, and the horizontal grid is built from it.
     */
    private double totalDistance;
    /**
     * Route length in the short distance unit; userDistance percentages and the initial dot offset
     * are measured against it.
     */
    private double shortDistanceTotal;
    /**
     * labelCount and axisStep describe the elevation rows, stepCount and labelStep the distance
     * columns, verticalStep and stepPixels their pixel sizes, and lastStepFraction the share of
     * the final column the route covers.
     */
    private int labelCount = 0;
    private int stepCount = 0;
    private float axisMin, axisMax, verticalStep, stepPixels, axisStep, labelStep;
    private double lastStepFraction;

    private Rect textBounds;
    /**
     * axisX is the x of the elevation axis (near the right edge in right-to-left layouts), plotTop
     * the y of the top gridline, and labelHeight the space reserved below the grid for distance
     * labels.
     */
    private int axisX, plotTop, plotWidth, labelHeight, textPadding, legendHeight;
    private int axisPadding;
    /**
     * x where the plot ends; it is below axisX in right-to-left layouts, so distances grow
     * leftwards.
     */
    private double plotEnd;
    /**
     * Largest offset below plotTop of any horizontal gridline drawn; onDraw grows it while drawing
     * rows, and only setLegendHeight resets it.
     */
    private float gridHeight = 0;

    /**
     * Width seen by the last full recomputation; together with isStatic it lets onMeasure skip
     * recomputing when the width is unchanged.
     */
    private int lastMeasuredWidth;

    private Paint gridPaint;
    private Paint textPaint;
    private Paint linePaint;
    private Paint cursorPaint;
    private Paint rangePaint;
    private Paint userDistancePaint;

    /**
     * Area from the plot start up to the user's progress point; it is closed down to the baseline
     * and filled with userDistancePaint.
     */
    private Path profilePath;

    // Stroked profile line, colored per way type.
    private Path segmentPath;
    private WayTypeInfo wayTypeInfo;

    // This path is filled with a color and represents a selected range in the graph
    private Path rangePath;

    /**
     * Null until data is set; onMeasure and onDraw do nothing beyond the superclass while it is
     * null.
     */
    private List<ApiLocation> locations = null;
    private List<Listener> listeners;

    /**
     * Cumulative distance in meters per location; onDraw reads it with the same index as
     * locations.
     */
    private List<Double> distances = null;

    private boolean simplificationEnabled = true;
    private InteractionMode interactionMode = InteractionMode.TOUCH_EVERYWHERE;
    private boolean hasMapEnabled = true;

    private boolean rightToLeft = false;
    /**
     * userDistance is a percentage from 0 to 100, and rangeStart and rangeEnd are fractions of the
     * plot width from 0 to 1; NaN means not set.
     */
    private Double userDistance = Double.NaN;
    private Double rangeStart = Double.NaN;
    private Double rangeEnd = Double.NaN;
    /**
     * Last point added to segmentPath, so that a new colored segment starts exactly where the
     * previous one stopped.
     */
    private float[] lastPoint = new float[2];
    private boolean withWayInfo = false;
    private boolean withPois = false;
    private boolean extendedProfile = false;
    private boolean isStatic = false;
    private boolean poisLoaded = false;

    /**
     * POI markers keyed by the index of their nearest location; onDraw fills in each marker's
     * screen position.
     */
    private HashMap<Integer, PoiMarker> poiMarkers;
    private boolean imperialUnits;

    public ElevationProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ElevationProfileView(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * {0, 0} means untouched; in TOUCH_DOT mode the first draw then places the dot a quarter of
     * the way along the route.
     */
    private float[] touchPoint = new float[] { 0, 0 };

    /**
     * Stores each touch and requests a new layout so the cursor is recomputed and drawn at the new
     * x; listeners hear about press and release only when hasMapEnabled is set.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if (interactionMode == InteractionMode.NONE) {
            return false;
        }
        // In TOUCH_DOT mode a press only starts a drag within 10dp of the current dot, unless the
        // dot has not been placed yet (x is 0). For example, with a dot at 200px and a threshold
        // of 30px, presses from 170 to 230px are accepted.
        float threshold = DisplayUtils.dpToPx(getContext(), 10.0f);
        if (interactionMode == InteractionMode.TOUCH_DOT && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (touchPoint[0] != 0 && (touchPoint[0] - threshold > event.getX() || touchPoint[0] + threshold < event.getX())) {
                return false;
            }
        }

        // A new array is stored for every event; onDraw later overwrites its y with the cursor's
        // height.
        touchPoint = new float[] { event.getX(), event.getY() };

        // Release ends the drag and returns without a relayout, so the cursor stays where it was
        // last drawn.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (hasMapEnabled) {
                notifyTouchUp();
            }
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (hasMapEnabled) {
                notifyTouchDown();
            }
        }
        // Only moves inside the plot's horizontal extent trigger a redraw; the comparison is
        // mirrored for right-to-left layouts.
        if (!rightToLeft && event.getX() >= axisX && event.getX() <= plotEnd) {
            requestLayout();
        } else if (rightToLeft && event.getX() <= axisX && event.getX() >= plotEnd) {
            requestLayout();
        }
        return true;
    }

    /**
     * Back to the untouched state; in TOUCH_DOT mode the next draw puts the dot at its starting
     * position again.
     */
    public void resetTouchPoint() {
        touchPoint = new float[] { 0, 0 };
        requestLayout();
    }

    private void notifyTouchDown() {
        // Null entries are skipped; addListener already refuses null and duplicates.
        for (Listener l : listeners) {
            if (l != null) {
                l.onTouchDown();
            }
        }
    }

    private void notifyTouchUp() {
        for (Listener l : listeners) {
            if (l != null) {
                l.onTouchUp();
            }
        }
    }

    private void notifyPositionChanged(ApiLocation position, String text) {
        for (Listener l : listeners) {
            if (l != null) {
                l.onPositionChanged(position, text);
            }
        }
    }

    public void addListener(Listener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * Only updateFromGeoJson reads this flag, so it must be set before data is passed in.
     */
    public void setSimplificationEnabled(boolean simplificationEnabled) {
        this.simplificationEnabled = simplificationEnabled;
    }

    public void setInteractionMode(InteractionMode mode) {
        this.interactionMode = mode;
    }

    /**
     * Sets up paints, formatters, default margins and marker bitmaps. axisX set here is only a
     * start value: onMeasure replaces it once it knows the widest elevation label.
     */
    private void initialize(Context context) {
        listeners = new ArrayList<>();
        totalDistance = 100;
        textBounds = new Rect();
        profilePath = new Path();
        segmentPath = new Path();
        rangePath = new Path();
        setBackgroundColor(ContextCompat.getColor(context, R.color.oa_white));
        axisPadding = DisplayUtils.dpToPx(context, 20.0f);
        // leave space for value indicator
        plotTop = DisplayUtils.dpToPx(context, 22.5f) + DisplayUtils.dpToPx(context, 11.25f);
        axisX = DisplayUtils.dpToPx(context, 15.0f + 30.0f);

        Formatter formatter = Formatter.create(context);

        unitFormatter = formatter.getLengthFormatter();
        altitudeConverter = formatter.getAltitudeFormatter();
        unitSystem = formatter.getUnitSystem();

        // Axis labels use feet when the formatter's unit system is imperial; updateFromGeoJson
        // decides the elevation conversion separately, from the default locale.
        imperialUnits = unitSystem == UnitSystem.IMPERIAL;

        gridPaint = new Paint();
        gridPaint.setColor(ContextCompat.getColor(context, R.color.oa_gray_d7));
        gridPaint.setStrokeWidth(DisplayUtils.dpToPx(context, 1f));

        float textSize = DisplayUtils.spToPx(context, 13.0f);

        textPaint = new Paint();
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.RIGHT);

        // Distance labels show at most two decimals, for example 2.5 as "2.5" and 3.0 as "3".
        decimalFormat = new DecimalFormat("#.##");

        linePaint = new Paint();
        linePaint.setColor(ContextCompat.getColor(context, R.color.oa_gray_3f));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(DisplayUtils.dpToPx(context, 1f));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setDither(true);

        cursorPaint = new Paint();
        cursorPaint.setColor(ContextCompat.getColor(context, R.color.oa_gray_3f));
        cursorPaint.setAntiAlias(true);
        cursorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        cursorPaint.setStrokeWidth(DisplayUtils.dpToPx(context, 1f));

        rangePaint = new Paint();
        rangePaint.setColor(ContextCompat.getColor(context, R.color.oa_gray_3f));
        rangePaint.setAntiAlias(true);
        // Alpha 76 of 255 keeps the shaded areas at roughly 30% opacity, so the profile line and
        // grid stay visible through them.
        rangePaint.setAlpha(76);
        rangePaint.setStrokeWidth(DisplayUtils.dpToPx(context, 1.5f));

        userDistancePaint = new Paint();
        userDistancePaint.setColor(ContextCompat.getColor(context, R.color.oa_map_position_color));
        userDistancePaint.setAntiAlias(true);
        userDistancePaint.setAlpha(76);
        userDistancePaint.setStrokeWidth(DisplayUtils.dpToPx(context, 1.5f));

        cursorBitmap = MarkerBitmapFactory.createCursorBitmap(getContext());

        // The bounds of a capital "T" serve as the text height when reserving label space.
        textPaint.getTextBounds("T", 0, 1, textBounds);
        labelHeight = textBounds.height() + DisplayUtils.dpToPx(context, 6.0f) + DisplayUtils.dpToPx(context, 24.f) + DisplayUtils.dpToPx(context, 11.25f);

        textPadding = DisplayUtils.dpToPx(context, 2.0f);

        // The layout direction comes from a boolean resource, and every x computation below
        // branches on it.
        rightToLeft = getResources().getBoolean(R.bool.is_right_to_left);
    }

    // Picks a step of the form 2, 5 or 10 times a power of ten that does not exceed maxStep
    // and grows it until step * pixels reaches minProduct.
    private float niceStep(float pixels, float minProduct, float maxStep) {
        // Walks r down by powers of ten until r / 2, r / 5 or r / 10 times pixels fits under
        // maxStep, then multiplies that candidate by 2, 5 or 10 (then by tens) until step * pixels
        // reaches minProduct. For example, pixels 250, minProduct 5 and maxStep 1.667 give the
        // candidate 0.01 / 2 * 250 = 1.25, and then the step 2.5, because 2.5 * 250 >= 5.
        float[] steps = { 2.0f, 5.0f, 10.0f };
        float r = 1.0f;

        while (true) {
            for (int i = 0; i < steps.length; ++i) {
                float candidate = r / steps[i] * pixels;
                if (candidate > maxStep) {
                    continue;
                }

                while (true) {
                    for (int j = 0; j < steps.length; ++j) {
                        float step = steps[j] * candidate;
                        if (!(step * pixels < minProduct)) {
                            return step;
                        }
                    }
                    candidate *= steps[steps.length - 1];
                }
            }

            r /= steps[steps.length - 1];
        }
    }

    /**
     * Chooses the distance between x labels and the pixel width of each column so that the route
     * fills plotWidth. It needs totalDistance and plotWidth to be set, so onMeasure calls it after
     * computing axisX.
     */
    private void computeGridLayout() {
        int maxHorizontalLabels = 6;
        double totalDistance = this.totalDistance;
        int plotWidth = this.plotWidth;

        float max_step = (float) totalDistance / (float) maxHorizontalLabels;

        if (max_step != 0) {
            float min_step = 250.0f;
            float multiplier = 5.0f;

            // Example: totalDistance 10 gives max_step 10 / 6 = 1.667 and a labelStep of 2.5, so
            // stepCount is ceil(10 / 2.5) = 4, which is within 3 to 6 and so no doubling or
            // halving happens.
            labelStep = niceStep(min_step, multiplier, max_step);
            stepCount = (int) Math.ceil(totalDistance / labelStep);
            // The doubling keeps at most six columns, and the halving below keeps at least three.
            while (stepCount > maxHorizontalLabels) {
                labelStep *= 2;
                stepCount = (int) Math.ceil(totalDistance / labelStep);
            }
            while (stepCount <= 2) {
                labelStep /= 2;
                stepCount = (int) Math.ceil(totalDistance / labelStep);
            }
            // Adjust the right-hand boundary to match with the next gridline.
            lastStepFraction = 100.0 * (totalDistance - (stepCount - 1) * labelStep) / labelStep / 100;
            stepPixels = (float) (plotWidth / (stepCount - 1 + lastStepFraction));
            // Determine the end of the last full step.
            if (rightToLeft) {
                plotEnd = axisX - (stepPixels * (stepCount - 1 + lastStepFraction));
            } else {
                plotEnd = axisX + (stepPixels * (stepCount - 1 + lastStepFraction));
            }
        } else {
            // With no distance, only stepCount is reset and the other grid fields keep their
            // earlier values.
            stepCount = 1;
        }
    }

    /**
     * Chooses the elevation step, the top and bottom of the axis, the number of rows and their
     * pixel height. It pads the elevation span by 10% (at least 50 units) and fits it into the
     * vertical space allowed for the device and mode.
     */
    private void computeAxis() {
        double delta = maxElevation - minElevation;
        // Example: a span of 400 gives range 440 and a margin of 20 split above and below; a span
        // of 20 gives range 50 and no margin.
        double range = Math.max(delta * 1.1, 50.0);
        double margin;
        if (range == 50.0) {
            margin = 0;
        } else {
            margin = (delta * 1.1 - delta) / 2;
        }
        int maxVerticalLabels = 6;
        double verticalAvailable;
        // Phones in extended mode use two thirds of the screen width as the profile height with up
        // to 9 rows; tablets in extended mode use 75% of the screen height minus the legend;
        // non-extended mode uses a fixed 100sp.
        if (!ScreenUtils.isTablet(getContext())) {
            if (extendedProfile) {
                DisplaySize displaySize = DisplaySize.from(getContext());
                int elevationProfileHeight = (displaySize.getScreenWidth() / 3) * 2;
                verticalAvailable = elevationProfileHeight - plotTop - labelHeight;
                maxVerticalLabels = 9;
            } else {
                verticalAvailable = DisplayUtils.spToPx(getContext(), 100.0f);
            }
        } else {
            if (extendedProfile) {
                DisplaySize displaySize = DisplaySize.from(getContext());
                double elevationProfileHeight = displaySize.getScreenHeight() * 0.75;
                verticalAvailable = elevationProfileHeight - plotTop - labelHeight - legendHeight;
            } else {
                verticalAvailable = DisplayUtils.spToPx(getContext(), 100.0f);
                maxVerticalLabels = 4;
            }
        }
        verticalAvailable += Math.abs(plotTop - labelHeight);

        float max_step = Math.min(((float) range / (float) maxVerticalLabels), 50.0f);
        if (max_step < 1) {
            minElevation = (float) (minElevation - minElevation % 10);
            maxElevation = minElevation + 10;
            range = maxElevation - minElevation;
            max_step = (float) range / 6f;
        }
        if (max_step != 0) {
            float min_step = 50.0f;
            float multiplier = 5.0f;

            // Example: range 440 with 6 rows allowed gives max_step 50 and a step of 50, so 9
            // rows, which is doubled to a step of 100 and 5 rows. With elevations 200 to 600,
            // axisMax = ceil(620 / 100) * 100 = 700 and axisMin = 700 - 500 = 200.
            axisStep = niceStep(min_step, multiplier, max_step);
            labelCount = (int) Math.ceil(range / axisStep);
            while (labelCount > maxVerticalLabels) {
                axisStep *= 2;
                labelCount = (int) Math.ceil(range / axisStep);
            }

            // Special case for vertical padding
            if (labelCount <= 2) {
                labelCount = 3;
            }

            // Adjust the top boundary to match with the next gridline.
            axisMax = (float) ((float) Math.ceil((maxElevation + margin) / axisStep) * axisStep);
            axisMin = axisMax - axisStep * labelCount;
            // Extend the axis one step down if the minimum elevation lies below it.
            if (minElevation < axisMin) {
                axisMin = (float) ((float) Math.floor((minElevation - margin) / axisStep) * axisStep);
                labelCount += 1;
            }
        } else {
            axisMin = (float) (minElevation - (minElevation) % 5);
            axisMax = axisMin + 60.0f;
            maxElevation = minElevation + 60;
            axisStep = 20.0f;
            labelCount = 4;
        }
        // Rows share the available height evenly, so fewer rows mean taller rows.
        verticalStep = (float) (verticalAvailable / ((float) labelCount));
    }

    /**
     * Recomputes the axes when needed, then sets the height to the grid plus the space above and
     * below it. The width stays whatever the parent spec allowed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (locations == null) {
            return;
        }

        int measuredWidth = getMeasuredWidth();

        // A static view recomputes only when its width changes; otherwise every measure pass,
        // including each one caused by touch moves, recomputes.
        if (lastMeasuredWidth != measuredWidth || !isStatic) {
            lastMeasuredWidth = measuredWidth;

            int widthExcludingPadding = measuredWidth - getPaddingLeft() - getPaddingRight();

            computeAxis();

            int maxTextWidth = 0;
            // The widest elevation label decides how far the axis sits from the edge, so that the
            // labels fit beside it.
            for (int i = 0; i < labelCount; i++) {
                int value = (int) (axisMax - i * axisStep);

                LengthFormatter formatter = imperialUnits ? unitFormatter.feet(value) : unitFormatter.meters(value);
                String label = formatter.lengthType(LengthType.SHORT_DISTANCE).formatWithoutUnit();
                textPaint.getTextBounds(label, 0, label.length(), textBounds);

                if (textBounds.width() > maxTextWidth) {
                    maxTextWidth = textBounds.width();
                }
            }

            // In right-to-left layouts the axis sits near the screen's right edge and plotWidth is
            // what remains to its left.
            if (rightToLeft) {
                axisX = (int) ((DisplaySize.from(getContext()).getScreenWidth() - maxTextWidth - DisplayUtils.dpToPx(getContext(), (15.0f - 1.0f))));
                plotWidth = widthExcludingPadding - (measuredWidth - axisX) - axisPadding;
            } else {
                axisX = (int) (maxTextWidth + DisplayUtils.dpToPx(getContext(), (15.0f - 1.0f)));
                plotWidth = widthExcludingPadding - axisX - axisPadding;
            }

            computeGridLayout();
            if (axisMin > minElevation) {
                labelCount += 1;
            }
        }

        // Counts gridlines from the top until one lies below axisMin while axisMin is not above
        // minElevation, then subtracts one. For example, rows at 700 down to 200 with a minimum of
        // 200 stop at 100, which gives index 5 and a grid 5 * verticalStep tall.
        int index = 0;
        for (int i = 0; i <= labelCount + 1; i++) {
            if (!(axisMax - i * axisStep < axisMin && axisMin <= minElevation)) {
                index++;
            } else {
                break;
            }
        }
        index--;
        float height = plotTop + index * verticalStep + labelHeight;

        setMeasuredDimension(measuredWidth, Math.round(height) + getPaddingTop() + getPaddingBottom());
    }

    /**
     * There are no child views to position; everything is drawn in onDraw.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    /**
     * Draws, in order: the elevation grid and labels, the distance grid and labels, the profile
     * segments, the range fill, the cursor and readout or POI labels, and the user progress fill.
     * It relies on the fields that onMeasure computed.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (locations == null) {
            return;
        }
        int textX;
        if (rightToLeft) {
            // Elevation labels are anchored 6dp from the axis on the side away from the plot, with
            // the text alignment flipped to match.
            textX = axisX + DisplayUtils.dpToPx(getContext(), 6.0f);
            textPaint.setTextAlign(Paint.Align.LEFT);
        } else {
            textX = axisX - DisplayUtils.dpToPx(getContext(), 6.0f);
            textPaint.setTextAlign(Paint.Align.RIGHT);
        }

        int intValue = 0;
        // Draws labelCount + 1 gridlines but only labelCount labels; the top label shows just the
        // unit, and the rest show numbers without the unit.
        for (int i = 0; i <= labelCount; i++) {

            if (axisMax - axisStep * i < axisMin && axisMin < minElevation) {
                break;
            }
            canvas.drawLine(axisX, plotTop + verticalStep * i, (float) plotEnd, plotTop + verticalStep * i, gridPaint);
            if (gridHeight <= (verticalStep * i)) {
                gridHeight = verticalStep * i;
            }

            // After the loop, intValue holds the elevation of the lowest gridline drawn, and it
            // becomes the baseline of the vertical scale below.
            intValue = (int) (axisMax - axisStep * i);

            if (i < labelCount) {
                LengthFormatter formatter = imperialUnits ? unitFormatter.feet(intValue) : unitFormatter.meters(intValue);
                formatter = formatter.lengthType(LengthType.SHORT_DISTANCE);

                String label;
                if (i == 0) {
                    label = formatter.unit();
                } else {
                    label = formatter.formatWithoutUnit();
                }

                textPaint.getTextBounds(label, 0, label.length(), textBounds);

                canvas.drawText(label, textX, plotTop + verticalStep * i + textBounds.height() / 2.0f, textPaint);
            }

        }

        boolean longDistanceUnit = false;
        double scale;

        // The x scale divides the plot's pixel width by the route length in the scaled unit;
        // isScaled tells whether that unit is the long one. For example, 800px over 10 km gives
        // 80px per km.
        if (distances != null && distances.size() > 0) {
            LengthFormatter formatter = unitFormatter.meters(distances.get(distances.size() - 1));
            ValueUnitPair valueUnitPair = formatter.lengthType(LengthType.SCALED_DISTANCE).createValueUnitPair();
            scale = (valueUnitPair.getValue() == 0) ? totalDistance : valueUnitPair.getValue();
            longDistanceUnit = valueUnitPair.isScaled();
        } else {
            scale = totalDistance;
        }

        scale = (((stepCount - 1) + lastStepFraction) * stepPixels) / scale;

        textPaint.getTextBounds("T", 0, 1, textBounds);
        // Distance labels sit one text height plus 6dp below the lowest gridline.
        float textY = gridHeight + plotTop + textBounds.height() + DisplayUtils.dpToPx(getContext(), 6.0f);
        LengthType lengthType = longDistanceUnit ? LengthType.LONG_DISTANCE : LengthType.SHORT_DISTANCE;
        textPaint.setTextAlign(Paint.Align.CENTER);
        float x;

        for (int i = 0; i < stepCount; i++) {
            if (i == stepCount + 1) {
                x = (float) plotEnd;
            } else {
                if (rightToLeft) {
                    x = axisX - (float) (i * stepPixels);
                } else {
                    x = axisX + (float) (i * stepPixels);
                }
            }
            // Gridlines are spaced by stepPixels, while their labels below are placed from
            // labelStep * scale.
            canvas.drawLine(x, plotTop, x, plotTop + gridHeight, gridPaint);
            String label;
            LengthFormatter formatter;
            // The first column shows only the unit name; the others show labelStep * i in miles,
            // feet, kilometers or meters, depending on units and scale.
            if (i == 0) {
                formatter = imperialUnits ? unitFormatter.feet(totalDistance) : unitFormatter.meters(totalDistance * 1000);
                label = formatter.lengthType(lengthType).unit();
            } else {
                formatter = imperialUnits ? (longDistanceUnit ? unitFormatter.miles(labelStep * i) : unitFormatter.feet(labelStep * i))
                        : (longDistanceUnit ? unitFormatter.kilometers(labelStep * i) : unitFormatter.meters(labelStep * i));
                label = decimalFormat.format(formatter.lengthType(lengthType).value());
            }
            if (rightToLeft) {
                x = (float) (axisX - i * labelStep * scale);
            } else {
                x = (float) (axisX + i * labelStep * scale);
            }
            canvas.drawText(label, x, textY, textPaint);
        }

        float strokeWidth_2_px = DisplayUtils.dpToPx(getContext(), 1f);

        // The range edges are fractions of the plot width measured from axisX and inset by 1dp.
        // For example, a width of 800 and a rangeStart of 0.25 put the start 200px plus 1dp from
        // the axis; in right-to-left layouts the width is negative, so the offset goes left.
        float rangeStartX = (float) (((plotEnd - axisX) * rangeStart));
        rangeStartX = rangeStartX + axisX + strokeWidth_2_px;

        float rangeEndX = (float) (((plotEnd - axisX) * rangeEnd));
        rangeEndX = rangeEndX + axisX - strokeWidth_2_px;

        // All three paths are rebuilt on every draw; profilePath starts at the bottom of the grid
        // at the axis so that it can later be closed into an area.
        segmentPath.reset();
        rangePath.reset();
        profilePath.reset();
        profilePath.moveTo(axisX, gridHeight + plotTop);
        // Points are placed by their short-unit distance, so with a long unit the scale is turned
        // into pixels per short unit, for example 800px over 10000 m, which is 0.08px per meter.
        if (longDistanceUnit && distances != null && distances.size() > 0) {
            scale = (((stepCount - 1) + lastStepFraction) * stepPixels) / unitFormatter.meters(distances.get(distances.size() - 1)).lengthType(LengthType.SHORT_DISTANCE)
                    .value();
        }

        // Infinity marks that no point has passed the user's progress yet.
        float userX = Float.POSITIVE_INFINITY;
        float userY = Float.POSITIVE_INFINITY;

        Bitmap poiBitmap = null;
        if (withPois) {
            poiBitmap = MarkerBitmapFactory.createPoiBitmap(getContext(), DisplayUtils.spToPx(getContext(), 10));
        }

        // The way-type element bounds are multiplied by this short-unit route length to compare
        // them with each point's distance.
        double shortDistanceScale = 0;
        if (distances != null && distances.size() > 0 && withWayInfo) {
            shortDistanceScale = unitFormatter.meters(distances.get(distances.size() - 1)).lengthType(LengthType.SHORT_DISTANCE).value();
        }
        // Pixels per elevation unit between the top gridline and the baseline gridline; for rows
        // of 100 it is verticalStep / 100.
        float yScale = gridHeight / (axisMax - intValue);
        // Index into the way-type elements; it only moves forward, because points are visited in
        // route order.
        int activityIndex = 0;
        if (totalDistance > 0) {
            // x offset of the touch dot before the user touched the view
            double initialDotOffset = shortDistanceTotal * 0.25 * scale;
            boolean hasAltitude = true;
            double altitude = 0;
            LegendEntry element;
            element = null;
            Element entry;

            float rangeStartY = Float.NaN;
            float rangeEndY = Float.NaN;
            int lastIndex = -1;
            double lastAltitude = 0;
            ApiLocation lastLocation = null;
            float lastY = 0;
            float lastX = 0;
            float cursorY = 0;

            // Visits each location once, extending the colored line, the range outline, the
            // progress area, the POI positions and the point nearest before the touch.
            for (int i = 0; i < locations.size(); i++) {
                ApiLocation location = locations.get(i);

                if (location.hasAltitude()) {
                    altitude = altitudeConverter.dataFromMeters(location.getAltitude()).getValue();
                } else {
                    // A point without altitude takes the next known altitude ahead, or the nearest
                    // known one behind. Only when no point has an altitude does the flag stay
                    // false, after which the missing points use 0 without searching again.
                    if (hasAltitude) {
                        hasAltitude = false;
                        if (locations.size() > (i + 1)) {
                            for (int j = i + 1; j < locations.size(); j++) {
                                ApiLocation nextLocation = locations.get(j);
                                if (nextLocation.hasAltitude()) {
                                    altitude = altitudeConverter.dataFromMeters(nextLocation.getAltitude()).getValue();
                                    hasAltitude = true;
                                    break;
                                }
                            }
                        }
                        if (!hasAltitude && i > 0) {
                            for (int j = i - 1; j >= 0; j--) {
                                ApiLocation previousLocation = locations.get(j);
                                if (previousLocation.hasAltitude()) {
                                    altitude = altitudeConverter.dataFromMeters(previousLocation.getAltitude()).getValue();
                                    hasAltitude = true;
                                    break;
                                }
                            }
                        }
                        if (!hasAltitude) {
                            altitude = 0;
                        }
                    } else {
                        altitude = 0;
                    }
                }

                // The point's distance in the short unit; multiplied by scale, it gives the x
                // offset from the axis.
                double doubleValue = unitFormatter.meters(distances.get(i)).lengthType(LengthType.SHORT_DISTANCE).value();

                float x1, x2;
                if (rightToLeft) {
                    x1 = axisX - (float) (scale * doubleValue);
                    x2 = (float) axisX - (float) initialDotOffset;
                } else {
                    x1 = axisX + (float) (scale * doubleValue);
                    x2 = (float) axisX + (float) initialDotOffset;
                }
                // The height is measured up from the bottom of the grid, relative to the lowest
                // gridline's elevation.
                float y = (float) ((plotTop + gridHeight) - ((altitude - intValue) * yScale));
                // The finish flag is drawn 20dp above the last point, and only while a user
                // distance is shown.
                if (i == (locations.size() - 1) && (userDistance != null && !userDistance.isNaN())) {
                    if (finishBitmap == null) {
                        finishBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_sign_finish), DisplayUtils.dpToPx(getContext(), 20),
                                DisplayUtils.dpToPx(getContext(), 20), false);
                    }
                    float finishX = x1 - finishBitmap.getWidth() / 2;
                    float finishY = y - finishBitmap.getHeight() / 2 - DisplayUtils.dpToPx(getContext(), 20);

                    canvas.drawBitmap(finishBitmap, finishX, finishY, null);
                }
                // userDistance, a percentage, is compared with the point's fraction of
                // shortDistanceTotal. Points below that fraction extend profilePath, and the last of
                // them becomes the position of the user marker.
                if (!userDistance.isNaN() && userDistance / 100 > doubleValue / shortDistanceTotal) {
                    profilePath.lineTo(x1, y);
                    // Points lying exactly on x or y 0 do not become the user marker position.
                    if (!(x1 == 0 || y == 0)) {
                        userY = y;
                        userX = x1;
                    }
                }
                if (touchPoint != null) {
                    // The untouched dot is placed at x2 using the first point whose x1 is below
                    // x2; onDraw later replaces its y with the interpolated cursor height.
                    if (touchPoint[0] == 0 && touchPoint[1] == 0 && interactionMode == InteractionMode.TOUCH_DOT) {
                        if (rightToLeft && x2 > x1 || !rightToLeft && x2 > x1) {
                            touchPoint[0] = x2;
                            touchPoint[1] = y;
                        }
                    }
                    // True for points at or before the touch on screen; the last such point
                    // anchors the cursor.
                    boolean touchX = (!rightToLeft && touchPoint[0] >= x1) || (rightToLeft && touchPoint[0] <= x1);
                    // When the point's way type maps to a different color, the line drawn so far
                    // is stroked in the old color and a new segment starts at the previous point,
                    // so the colors join without a gap.
                    if (withWayInfo && wayTypeInfo != null && activityIndex >= 0 && activityIndex < wayTypeInfo.getElements().size()) {
                        entry = wayTypeInfo.getElements().get(activityIndex);
                        double startInKm = (entry.getFrom()) * shortDistanceScale;
                        double endInKm;
                        endInKm = (entry.getTo()) * shortDistanceScale;

                        while ((startInKm > doubleValue || endInKm <= doubleValue) && (activityIndex < wayTypeInfo.getElements().size() - 1)) {
                            activityIndex++;

                            if (activityIndex < wayTypeInfo.getElements().size()) {
                                entry = wayTypeInfo.getElements().get(activityIndex);
                                endInKm = (entry.getTo()) * shortDistanceScale;
                            }
                        }

                        if (elementMap.containsKey(entry.getTitle())) {
                            LegendEntry legendEntry = elementMap.get(entry.getTitle());
                            int color = ColorParser.parseColor(legendEntry != null ? legendEntry.getColor() : null, linePaint.getColor());
                            if (linePaint.getColor() != color) {
                                canvas.drawPath(segmentPath, linePaint);
                                segmentPath.reset();
                                segmentPath.moveTo(lastPoint[0], lastPoint[1]);
                                linePaint.setColor(color);
                            }
                        }
                        if (touchX) {
                            element = elementMap.get(entry.getTitle());
                        }
                    }
                    // The POI icon is centered on its nearest point; drawPoiLabels skips markers
                    // that have no position yet.
                    if (poiMarkers != null && withPois && poiMarkers.containsKey(i) && poiBitmap != null) {
                        PoiMarker marker = poiMarkers.get(i);
                        if (marker != null) {
                            marker.position = new Point((int) x1 - poiBitmap.getWidth() / 2, (int) y - poiBitmap.getHeight() / 2);
                        }
                    }
                    if (touchX) {
                        cursorY = y;
                        lastLocation = location;
                    }

                    // Points between the two range edges trace the top of the range fill.
                    // rangeStartY comes from the first point inside, and rangeEndY from the first
                    // point past the end, or from the last point when rangeEnd is 1.
                    if (!Double.isNaN(rangeStart) && !Double.isNaN(rangeEnd)) {
                        if ((!rightToLeft && x1 >= rangeStartX - strokeWidth_2_px && x1 < rangeEndX + strokeWidth_2_px)
                                || (rightToLeft && x1 < rangeStartX && x1 >= rangeEndX)) {
                            if (rangePath.isEmpty()) {
                                rangePath.moveTo(x1, y);
                                rangeStartY = y;
                            } else {
                                rangePath.lineTo(x1, y);
                            }
                        }
                        if (Float.isNaN(rangeEndY) && (!rightToLeft && x1 > rangeEndX + strokeWidth_2_px || (rightToLeft && x1 < rangeEndX))) {
                            rangeEndY = y;
                        }
                        if (i == locations.size() - 1 && Float.isNaN(rangeEndY) && rangeEnd == 1) {
                            rangeEndY = y;
                        }
                    }
                    // The last point is pinned to plotEnd so that the line reaches the end of the
                    // grid; a route of one point needs a moveTo before its lineTo.
                    if (i == (locations.size() - 1)) {
                        x1 = (int) plotEnd;
                        if (locations.size() - 1 == 0) {
                            segmentPath.moveTo(x1, y);
                        }
                        segmentPath.lineTo(x1, y);
                    } else {
                        if (i == 0) {
                            segmentPath.moveTo(x1, y);
                        } else {
                            segmentPath.lineTo(x1, y);
                        }
                        // The last point is never recorded as the touch anchor, so interpolation
                        // always has a next point to use.
                        if (touchX) {
                            lastY = y;
                            lastX = x1;
                            lastIndex = i;
                            lastAltitude = altitude;
                        }
                    }
                    lastPoint[0] = x1;
                    lastPoint[1] = y;
                }
            }
            // Strokes the final segment, which was not drawn inside the loop.
            canvas.drawPath(segmentPath, linePaint);

            if (!(Double.isNaN(rangeStart) || Double.isNaN(rangeEnd))) {
                if (!rangePath.isEmpty()) {
                    // Closes the range outline down to the baseline between both edges, so that it
                    // fills as an area under the curve.
                    rangePath.lineTo(rangeEndX, gridHeight + plotTop);
                    rangePath.lineTo(rangeStartX - strokeWidth_2_px, gridHeight + plotTop);
                    canvas.drawPath(rangePath, rangePaint);
                }

                canvas.drawBitmap(rangeStartBitmap, rangeStartX - rangeStartBitmap.getWidth() / 2.0f, rangeStartY - rangeStartBitmap.getHeight() / 2.0f, null);
                canvas.drawBitmap(rangeEndBitmap, rangeEndX - rangeEndBitmap.getWidth() / 2.0f, rangeEndY - rangeEndBitmap.getHeight() / 2.0f, null);
            }
            if (touchPoint != null) {
                // The cursor is drawn only when the touch lies inside the plot, a point before it
                // was found, and interaction is enabled.
                if (((!rightToLeft && touchPoint[0] >= axisX && touchPoint[0] <= plotEnd) || (rightToLeft && touchPoint[0] <= axisX && touchPoint[0] >= plotEnd)) && (lastIndex != -1
                        && locations.size() > lastIndex && interactionMode != InteractionMode.NONE)) {
                    // vertical offset of the cursor between the last passed point and the next one
                    float yOffset;
                    // Interpolates linearly between the anchor point and the next one. For
                    // example, lastX 100, nextX 110, lastY 50 and a next y of 40 give a slope of
                    // -1, so a touch at 104 gives yOffset -4 and the cursor at y 46.
                    if (((!rightToLeft && touchPoint[0] > lastX) || (rightToLeft && touchPoint[0] < lastX)) && lastIndex < locations.size() - 1) {
                        double doubleValue = unitFormatter.meters(distances.get(lastIndex + 1)).lengthType(LengthType.SHORT_DISTANCE).value();
                        float nextX = rightToLeft ? (axisX - (float) (scale * doubleValue)) : (axisX + (float) (scale * doubleValue));
                        float relativeX = nextX - lastX;
                        ApiLocation nextLocation = locations.get(lastIndex + 1);
                        double nextAltitude = nextLocation.hasAltitude() ? nextLocation.getAltitude() : lastAltitude;
                        double baseY = plotTop + gridHeight;
                        if (nextLocation.hasAltitude()) {
                            nextAltitude = altitudeConverter.dataFromMeters(nextAltitude).getValue();
                        }
                        float slope = ((float) (baseY - (nextAltitude - axisMin) * yScale) - lastY) / relativeX;
                        yOffset = (touchPoint[0] - lastX) * slope;
                    } else {
                        yOffset = 0;
                    }

                    // Converts the cursor's pixel height back into elevation units above axisMin.
                    double xScaleAltitude = (gridHeight + plotTop - lastY - yOffset) / yScale + axisMin;

                    double xPositionMeters;
                    if (rightToLeft) {
                        // Converts the touch's pixel offset from the axis back into a distance in
                        // the short unit, using the scale computed above.
                        xPositionMeters = (axisX - touchPoint[0]) / scale;
                    } else {
                        xPositionMeters = (touchPoint[0] - axisX) / scale;
                    }

                    // With imperial units both values are in feet, and dividing by feet per meter
                    // turns them into meters for fromMeters; for example, 3280.84 ft becomes 1000
                    // m.
                    if (imperialUnits) {
                        xPositionMeters = xPositionMeters / UnitConversions.length().metersToFeet(1.0);
                        xScaleAltitude = xScaleAltitude / UnitConversions.length().metersToFeet(1.0);
                    }

                    String displayText;

                    // The distance and elevation parts swap order in right-to-left layouts.
                    if (rightToLeft) {
                        displayText = unitFormatter.fromMeters(xPositionMeters) + " / " + altitudeConverter.fromMeters(xScaleAltitude);
                    } else {
                        displayText = altitudeConverter.fromMeters(xScaleAltitude) + " / " + unitFormatter.fromMeters(xPositionMeters);
                    }

                    textPaint.getTextBounds(displayText, 0, displayText.length(), textBounds);

                    // The readout box is centered on the touch and then kept on screen: at least
                    // 10px from the right edge, pushed to x 10 when it would start before 0, and
                    // cut at the view's width.
                    textX = (int) touchPoint[0];

                    if (textX + (textBounds.width() / 2) + 10 > getMeasuredWidth()) {
                        textX = getMeasuredWidth() - (textBounds.width() / 2) - 10;
                    }

                    int textStart = textX - textBounds.width() / 2 - textPadding;
                    int textStop;
                    if (textStart < 0) {
                        textStart = 10;
                        textStop = textStart + textBounds.width() + textPadding * 2;
                    } else {
                        textStop = textX + textBounds.width() / 2 + textPadding;
                    }

                    if (textStop > getMeasuredWidth()) {
                        textStop = getMeasuredWidth();
                        textStart = textStop - textBounds.width() - (textPadding * 2);
                    }

                    // A POI label near the touch takes the readout's place; in both cases
                    // textBounds ends up holding the box to outline.
                    if (!drawPoiLabels(poiBitmap, canvas)) {
                        int textY1;
                        // With a way-type element under the touch, its legend bitmap is drawn
                        // under the readout text and the box extends down to cover it.
                        if (element != null) {
                            final Bitmap bitmap = ElevationProfileLegendView.createLegendBitmap(getContext(), element, textBounds.width() + (textPadding * 2));
                            float legendY = (plotTop - bitmap.getHeight() - textPadding - 10);
                            textY1 = (int) legendY - textBounds.height();
                            canvas.drawText(displayText, textStart + (textStop - textStart) / 2.0f, legendY, textPaint);
                            canvas.drawBitmap(bitmap, textStart, legendY + textPadding, null);
                            textBounds.bottom = (int) legendY + textPadding + bitmap.getHeight();
                        } else {
                            textY1 = plotTop - textBounds.height();
                            textY1 -= textPadding * 2 + 10;
                            canvas.drawText(displayText, textStart + (textStop - textStart) / 2.0f, (textY1 + textPadding + textBounds.height()), textPaint);
                            textBounds.bottom = textY1 + (textPadding * 2) + textBounds.height();
                        }

                        textBounds.left = textStart;
                        textBounds.top = textY1;
                        textBounds.right = textStop;
                    }

                    // The cursor line runs from the bottom of the readout box down to the
                    // baseline.
                    canvas.drawLine(touchPoint[0], textBounds.bottom, touchPoint[0], gridHeight + plotTop, cursorPaint);

                    if (cursorY != 0) {
                        canvas.drawBitmap(cursorBitmap, touchPoint[0] - cursorBitmap.getWidth() / 2.0f, cursorY + yOffset - cursorBitmap.getHeight() / 2.0f, null);
                    }

                    // Stores the cursor marker's top, so the dot's y follows the profile.
                    touchPoint[1] = cursorY + yOffset - cursorBitmap.getHeight() / 2.0f;
                    if (hasMapEnabled) {
                        notifyPositionChanged(lastLocation, displayText);
                    }
                    // Outlines the readout box; cursorPaint stays in stroke style for later draws.
                    cursorPaint.setStyle(Paint.Style.STROKE); // make this a stroke instead of filled area
                    cursorPaint.setColor(ContextCompat.getColor(getContext(), R.color.oa_gray_3f));
                    canvas.drawRect(textBounds, cursorPaint);
                } else {
                    drawPoiLabels(poiBitmap, canvas);
                }
            } else {
                drawPoiLabels(poiBitmap, canvas);
            }

            // Closes the progress path down to the baseline at the last passed point, fills it,
            // and puts the user marker on that point.
            if (!userDistance.isNaN() && !Float.isNaN(userX) && !Float.isInfinite(userX)) {
                profilePath.lineTo(userX, gridHeight + plotTop);
                canvas.drawPath(profilePath, userDistancePaint);
                canvas.drawBitmap(userDistanceBitmap, userX - userDistanceBitmap.getWidth() / 2.0f, userY - userDistanceBitmap.getHeight() / 2.0f, null);
            }
        }

        // Clears clickability on each draw; touches are still handled by onTouchEvent.
        setClickable(false);
    }

    /**
     * Accepts percentages from 0 to 100 and builds the marker bitmap once. Any other value clears
     * a shown distance and recycles its bitmap, and clearing when nothing is shown does nothing.
     */
    public void setUserDistance(double userDistance) {
        if (!Double.isNaN(userDistance) && !(userDistance > 100.0f) && !(userDistance < 0.0f)) {
            this.userDistance = userDistance;
            if (userDistanceBitmap == null) {
                userDistanceBitmap = MarkerBitmapFactory.createUserDistanceBitmap(getContext(), R.color.oa_map_position_color);
            }
        } else if (!this.userDistance.isNaN()) {
            if (userDistanceBitmap != null && !userDistanceBitmap.isRecycled()) {
                userDistanceBitmap.recycle();
            }
            userDistanceBitmap = null;
            this.userDistance = Double.NaN;
        } else {
            return;
        }
        requestLayout();
    }

    /**
     * Accepts only 0 <= start < end <= 1, so 0.2 and 0.5 are taken while 0.5 and 0.5 are ignored.
     * A valid range turns off POIs and touch interaction so that the shaded range stays fixed.
     */
    public void setRange(double rangeStart, double rangeEnd) {
        if (Double.isNaN(rangeStart) || Double.isNaN(rangeEnd)) {
            return;
        }
        if (rangeStart < 1 && rangeEnd <= 1 && rangeStart >= 0.0f && rangeEnd > 0.0f && rangeEnd > rangeStart) {
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            rangeStartBitmap = MarkerBitmapFactory.createRangeStartBitmap(getContext(), true);
            rangeEndBitmap = MarkerBitmapFactory.createRangeEndBitmap(getContext());
            setWithPois(false);
            setInteractionMode(InteractionMode.NONE);
            requestLayout();
        }
    }

    public void setData(Tour tour) {
        if (tour == null || tour.getGeoJson() == null) {
            return;
        }

        // A tour labelled premium is not shown unless its metadata grants the user access.
        boolean hasUserAccess = tour.getMeta() != null && tour.getMeta().getPremium() != null && tour.getMeta().getPremium().isUserAccess();

        if (tour.hasLabel(Label.PREMIUM) && !hasUserAccess) {
            return;
        }

        // Way info takes effect only when setWithWayInfo(true) came first. It loads the legend
        // colors, moves the grid down to leave room for the legend bitmap above it, and reserves
        // less space below.
        if (withWayInfo && tour.getWayTypeInfo() != null) {
            wayTypeInfo = tour.getWayTypeInfo();
            for (LegendEntry legendEntry : tour.getWayTypeInfo().getLegend()) {
                getElementMap().put(legendEntry.getTitle(), legendEntry);
            }

            plotTop = DisplayUtils.dpToPx(getContext(), 45.0f);

            textPaint.getTextBounds("T", 0, 1, textBounds);

            labelHeight = textBounds.height() + DisplayUtils.dpToPx(getContext(), 6.0f) + DisplayUtils.dpToPx(getContext(), 16.0f);

        }
        // A missing metrics length is passed as 0, so updateFromGeoJson measures the geometry
        // instead.
        setGeoJson(tour.getGeoJson(), tour.getMetrics() != null ? tour.getMetrics().getLength() : 0);
    }

    public void setData(Track track) {
        setGeoJson(track.getGeoJson(), track.getMetrics() != null ? track.getMetrics().getLength() : 0);
    }

    /**
     * @param geoJson The object which contains the geo information
     */
    public void setData(GeoJson geoJson) {
        setGeoJson(geoJson, 0);
    }

    /**
     * Sets the geometry shown by the profile.
     *
     * @param geoJson        The object which contains the geo information
     * @param completeTrackDistance The track length; computed from the geometry when not positive
     */
    public void setGeoJson(GeoJson geoJson, int completeTrackDistance) {
        if (geoJson == null) {
            return;
        }
        boolean initialized = locations != null;
        updateFromGeoJson(geoJson, completeTrackDistance);

        // re-measure if the view was laid out before or already had data
        if (isLaidOut() || initialized) {
            requestLayout();
        }
    }

    /**
     * Turns geometry into plot data: it picks the point list, computes the elevation extremes and
     * cumulative distances, and converts the lengths and elevations into display units.
     */
    private void updateFromGeoJson(GeoJson geoJson, int completeTrackDistance) {

        if (completeTrackDistance <= 0) {
            completeTrackDistance = (int) Math.round(GeoJsonUtils.length(geoJson));
        }
        List<ApiLocation> coordinates = geoJson.joinedCoordinates();

        // More than 1000 points are simplified with a tolerance of a twelfth of the meters per
        // pixel, at least 1; for example, 60000 m over 1000px gives 5. Between 2 and 399 points
        // are resampled to 400, and the rounded meters per pixel is passed along.
        if (this.simplificationEnabled && coordinates.size() > 1000) {
            this.locations = GeoJsonSimplification.simplify(coordinates, Math.max(((double) completeTrackDistance / (DisplaySize.from(getContext()).getScreenWidth() - axisPadding - axisX)) / 12, 1));
        } else if (coordinates.size() < 400 && coordinates.size() > 1) {
            this.locations = ElevationUtils.resample(coordinates, 400, (int) Math.round(((double) completeTrackDistance / (DisplaySize.from(getContext()).getScreenWidth() - axisPadding - axisX))));
        } else {
            this.locations = coordinates;
        }
        // Statistics use both the original and the reduced points.
        ElevationUtils.ElevationStatistics statistics = ElevationUtils.computeStatistics(coordinates, locations);

        // Missing extremes default to 0 and 80, and a flat profile is widened by 10 so that the
        // axis has a nonzero span.
        minElevation = statistics.hasMinElevation() ? statistics.getMinElevation() : 0;
        maxElevation = statistics.hasMaxElevation() ? statistics.getMaxElevation() : 80;

        if (minElevation == maxElevation) {
            maxElevation = maxElevation + 10;
        }
        // Falls back to the given track length, and to 100 when that is not positive, so the grid
        // never has zero width.
        totalDistance = statistics.hasLength() ? statistics.getLength() : completeTrackDistance;

        if (totalDistance <= 0) {
            totalDistance = 100;
        }

        distances = statistics.getDistances();

        // The same meter length is kept twice: in the short unit for point placement, and in the
        // scaled unit for grid labels.
        shortDistanceTotal = unitFormatter.meters(totalDistance).lengthType(LengthType.SHORT_DISTANCE).value();

        totalDistance = unitFormatter.meters(totalDistance).lengthType(LengthType.SCALED_DISTANCE).value();

        if ((unitSystem.forLocale(Locale.getDefault()) == UnitSystem.IMPERIAL)) {
            minElevation = altitudeConverter.dataFromMeters(minElevation).getValue();
            maxElevation = altitudeConverter.dataFromMeters(maxElevation).getValue();
        }
    }

    /**
     * Enables line color representation for distance intervals
     *
     * @param withWayInfo boolean
     */
    public void setWithWayInfo(boolean withWayInfo) {
        // Way info also thickens the line to 1.5dp; it has to be set before setData(Tour) to load
        // the legend.
        this.withWayInfo = withWayInfo;
        if (withWayInfo) {
            updateLinePaint();
        }
    }

    /**
     * When true, onMeasure reuses the computed axes until the width changes or setLegendHeight
     * forces a recompute.
     */
    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    private void updateLinePaint() {
        linePaint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1.5f));
    }

    public void setHasMapEnabled(boolean hasMapEnabled) {
        this.hasMapEnabled = hasMapEnabled;
    }

    /**
     * Creates the map if it is missing, so callers always get a map to add entries to.
     */
    public HashMap<String, LegendEntry> getElementMap() {
        if (elementMap == null) {
            elementMap = new HashMap<>();
        }
        return elementMap;
    }

    /**
     * axisPadding trims plotWidth on every measure. The axisX given here feeds the pixel estimates
     * in updateFromGeoJson until onMeasure recomputes it.
     */
    public void setMargins(int leftRight, int axisX) {
        axisPadding = leftRight;
        this.axisX = axisX;
    }

    /**
     * Read by computeAxis to allow a taller plot and more elevation rows.
     */
    public void setExtendedElevationProfile(boolean extendedProfile) {
        this.extendedProfile = extendedProfile;
    }

    /**
     * Enables poi support on elevation profile.
     *
     * @param withPois boolean
     */
    public void setWithPois(boolean withPois) {
        // Turning POIs on also makes the background transparent; turning them off leaves the
        // background as it is.
        this.withPois = withPois;
        if (withPois) {
            setBackgroundColor(getResources().getColor(R.color.oa_transparent));
        }
    }

    /**
     * Loads POIs only once, and only when POIs are enabled and locations exist. Each POI goes to
     * the index of its nearest location, and a later POI with the same nearest index replaces the
     * earlier one.
     */
    public void setPois(List<OoiSnippet> pois) {
        if (!withPois || poisLoaded || locations == null || locations.isEmpty()) {
            return;
        }

        poiMarkers = new HashMap<>();

        for (OoiSnippet poi : pois) {
            // The index of the location nearest to the POI (the first of equally near ones); the
            // marker is drawn at that location.
            double distance = Double.NaN;
            int index = 0;
            for (int j = 0; j < locations.size(); ++j) {
                double candidate = poi.getPoint().distanceTo(locations.get(j));
                if (Double.isNaN(distance) || candidate < distance) {
                    distance = candidate;
                    index = j;
                }
            }
            PoiMarker marker = new PoiMarker(null, poi);
            poiMarkers.put(index, marker);
        }
        poisLoaded = true;
        requestLayout();
    }

    /**
     * Draws every positioned POI icon, then a two-line label (subtitle and bold title) for the
     * first icon within 6dp of the touch's x. It writes that label's box into textBounds and
     * returns whether a label was drawn.
     */
    private boolean drawPoiLabels(Bitmap poiBitmap, Canvas canvas) {
        boolean labelsDrawn = false;
        if (withPois && poisLoaded) {
            float padding = DisplayUtils.spToPx(getContext(), 2);
            Rect subtitleBounds = new Rect();
            Rect titleBounds = new Rect();
            for (Map.Entry<Integer, PoiMarker> poiMarkerEntry : poiMarkers.entrySet()) {
                if (poiMarkerEntry.getValue().position == null) {
                    continue;
                }

                if (poiBitmap != null) {
                    canvas.drawBitmap(poiBitmap, poiMarkerEntry.getValue().position.x, poiMarkerEntry.getValue().position.y, linePaint);
                }

                if (touchPoint[0] > poiMarkerEntry.getValue().position.x - DisplayUtils.dpToPx(getContext(), 6)
                        && poiBitmap != null
                        && touchPoint[0] < poiMarkerEntry.getValue().position.x + poiBitmap.getWidth() + DisplayUtils.dpToPx(getContext(), 6)
                        && textBounds != null
                        && !labelsDrawn) {
                    OoiSnippet ooiSnippet = poiMarkerEntry.getValue().snippet;
                    String title = ooiSnippet.getCategory() != null ? ooiSnippet.getCategory().getTitle() : null;
                    if (title == null) {
                        title = "";
                    }

                    String region = ooiSnippet.getPrimaryRegion() != null ? ooiSnippet.getPrimaryRegion().getTitle() : null;

                    if (region == null) {
                        region = "";
                    }
                    // The subtitle joins category and region with a bullet only when both are
                    // present, with their order swapped in right-to-left layouts.
                    String displayString;
                    if (rightToLeft) {
                        if (!region.isEmpty() && !title.isEmpty()) {
                            region += " \u2022 ";
                        }
                        displayString = region + title;
                    } else {
                        if (!title.isEmpty() && !region.isEmpty()) {
                            title += " \u2022 ";
                        }
                        displayString = title + region;
                    }

                    DisplaySize displaySize = DisplaySize.from(getContext());
                    TextPaint subtitlePaint = new TextPaint(textPaint);
                    String subtitle = TextUtils.ellipsize(
                            displayString, subtitlePaint,
                            displaySize.getScreenWidth() - padding * 2 - 10, TextUtils.TruncateAt.END).toString();
                    textPaint.getTextBounds(subtitle, 0, subtitle.length(), subtitleBounds);
                    // Bold is switched on only to copy the paint for the title and to measure it,
                    // then switched off, because textPaint is shared with the other labels.
                    textPaint.setFakeBoldText(true);
                    TextPaint titlePaint = new TextPaint(textPaint);
                    String targetTitle = TextUtils.ellipsize(
                            ooiSnippet.getTitle(), titlePaint,
                            displaySize.getScreenWidth() - padding * 2 - 10, TextUtils.TruncateAt.END).toString();
                    textPaint.getTextBounds(targetTitle, 0, targetTitle.length(), titleBounds);
                    textPaint.setFakeBoldText(false);
                    // The two lines sit above the plot top, with room for the title plus padding.
                    float textStart = (float) (plotTop - DisplayUtils.dpToPx(getContext(), 5)) - (float) (titleBounds.height() * 1.3) - padding * 2;
                    float textWidth = Math.max(titleBounds.width(), subtitleBounds.width());
                    float textX = touchPoint[0] + subtitleBounds.width() / 2.0f + padding * 2;
                    // The label is centered on the touch, moved left when it would pass the
                    // screen's right edge (but no further than x 5), and moved right to x 5 when
                    // it would start before the left edge.
                    if (textX > displaySize.getScreenWidth()) {
                        textBounds.left = (int) (displaySize.getScreenWidth() - textWidth - padding * 2 - 5);
                        textBounds.left = textBounds.left >= 0 ? textBounds.left : 5;
                        textX = textBounds.left + (textBounds.left + textWidth + padding * 2 - textBounds.left) / 2.0f;
                    } else if (touchPoint[0] - textWidth / 2.0f - padding > 0) {
                        textBounds.left = (int) (touchPoint[0] - textWidth / 2.0f - padding);
                        textX = touchPoint[0];
                    } else {
                        textBounds.left = 5;
                        textX = textWidth / 2.0f + padding + textBounds.left;
                    }

                    canvas.drawText(subtitle, (int) textX, textStart, textPaint);

                    textPaint.setFakeBoldText(true);

                    canvas.drawText(targetTitle, (int) textX, textStart + titleBounds.height() + padding, textPaint);
                    textPaint.setFakeBoldText(false);

                    // textBounds becomes the label's box so that onDraw outlines it and starts the
                    // cursor line below it.
                    textBounds.top = (int) (textStart - subtitleBounds.height() - padding);
                    textBounds.right = (int) (textBounds.left + textWidth + padding * 2);
                    textBounds.bottom = (int) (textBounds.top + subtitleBounds.height() + (titleBounds.height() * 1.3) + padding * 3);

                    labelsDrawn = true;
                }
            }
        }
        return labelsDrawn;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The finish bitmap is rebuilt lazily on the next draw if the view is attached again.
        if (finishBitmap != null) {
            finishBitmap.recycle();
            finishBitmap = null;
        }
    }

    /**
     * Clearing gridHeight and lastMeasuredWidth forces a full recompute on the next measure, even
     * for a static view.
     */
    public void setLegendHeight(int legendHeight) {
        this.legendHeight = legendHeight;
        gridHeight = 0;
        lastMeasuredWidth = 0;
        requestLayout();
    }

    /**
     * Pairs a POI snippet with the top-left screen position of its icon; the position stays null
     * until onDraw places it.
     */
    class PoiMarker {
        private Point position;
        private OoiSnippet snippet;

        PoiMarker(Point position, OoiSnippet snippet) {
            this.position = position;
            this.snippet = snippet;
        }
    }
}
