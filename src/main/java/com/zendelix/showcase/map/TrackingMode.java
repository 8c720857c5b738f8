package com.zendelix.showcase.map;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.zendelix.mountnpass.R;

/**
 * How the map camera follows the user's location; the location button cycles through the modes.
 */
public enum TrackingMode {

    NONE(CameraMode.NONE, RenderMode.NORMAL, R.drawable.ic_suggest_location, 0),

    FOLLOW(CameraMode.TRACKING, RenderMode.NORMAL, R.drawable.ic_suggest_location, R.color.oa_map_position_color),

    FOLLOW_WITH_BEARING(CameraMode.TRACKING_GPS, RenderMode.GPS, R.drawable.ic_arrow_up75, R.color.oa_map_position_color),

    FOLLOW_WITH_HEADING(CameraMode.TRACKING_COMPASS, RenderMode.COMPASS, R.drawable.ic_arrow_up75, R.color.oa_map_position_color);

    private final int cameraMode;
    private final int renderMode;
    private final int iconRes;
    private final int colorRes;

    TrackingMode(int cameraMode, int renderMode, @DrawableRes int iconRes, @ColorRes int colorRes) {
        this.cameraMode = cameraMode;
        this.renderMode = renderMode;
        this.iconRes = iconRes;
        this.colorRes = colorRes;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public int getRenderMode() {
        return renderMode;
    }

    @DrawableRes
    public int getIconRes() {
        return iconRes;
    }

    @ColorRes
    public int getColorRes() {
        return colorRes;
    }

    public boolean hasColorFilter() {
        return colorRes != 0;
    }

    /**
     * The mode the location button switches to: NONE, FOLLOW, FOLLOW_WITH_BEARING, then back to
     * FOLLOW (heading is reached through the track recorder only).
     */
    public TrackingMode next() {
        return this == FOLLOW ? FOLLOW_WITH_BEARING : FOLLOW;
    }
}
