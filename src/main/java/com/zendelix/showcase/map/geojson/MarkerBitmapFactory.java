package com.zendelix.showcase.map.geojson;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.mountnpass.R;

/**
 * Plain marker images drawn on a canvas: a filled circle with a white ring for map markers, and
 * the small cursor, POI and range marks of the elevation profile.
 */
public final class MarkerBitmapFactory {

    private MarkerBitmapFactory() {
    }

    /**
     * A map marker: a 24 dp circle in the colour with a white ring.
     */
    public static Bitmap createMarkerBitmap(Context context, @ColorInt int color) {
        int size = DisplayUtils.dpToPx(context, 24);
        return circle(size, color, Color.WHITE, size / 8f);
    }

    public static Bitmap createCursorBitmap(Context context) {
        int size = DisplayUtils.dpToPx(context, 12);
        return circle(size, ContextCompat.getColor(context, R.color.oa_map_position_color), Color.WHITE, size / 6f);
    }

    public static Bitmap createPoiBitmap(Context context, float size) {
        int px = Math.max(1, Math.round(size));
        return circle(px, ContextCompat.getColor(context, R.color.oa_gray_3f), Color.WHITE, px / 8f);
    }

    public static Bitmap createUserDistanceBitmap(Context context, @ColorRes int colorRes) {
        int size = DisplayUtils.dpToPx(context, 14);
        return circle(size, ContextCompat.getColor(context, colorRes), Color.WHITE, size / 7f);
    }

    /**
     * A flag-like triangle pointing right (start) or, when not pointing right, left.
     */
    public static Bitmap createRangeStartBitmap(Context context, boolean pointRight) {
        return triangle(DisplayUtils.dpToPx(context, 16), ContextCompat.getColor(context, R.color.oa_gray_3f), pointRight);
    }

    public static Bitmap createRangeEndBitmap(Context context) {
        return triangle(DisplayUtils.dpToPx(context, 16), ContextCompat.getColor(context, R.color.oa_gray_3f), false);
    }

    private static Bitmap circle(int size, int fill, int ring, float ringWidth) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(ring);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(fill);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - ringWidth, paint);
        return bitmap;
    }

    private static Bitmap triangle(int size, int color, boolean pointRight) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        Path path = new Path();
        path.moveTo(pointRight ? 0 : size, 0);
        path.lineTo(pointRight ? size : 0, size / 2f);
        path.lineTo(pointRight ? 0 : size, size);
        path.close();
        new Canvas(bitmap).drawPath(path, paint);
        return bitmap;
    }
}
