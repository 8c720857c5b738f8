/*
 * Holds speed dial settings that are created through Builder or copied back into one with
 * toBuilder. Unset values are marked as -1 for ints and array entries, and as null for the boxed
 * options. This lets consumers tell "not set" apart from an explicit value. fromActivity gives a
 * default whose top margin equals the navigation bar height and whose menu is the map options
 * menu. The padding and margins arrays are passed by reference between builder and config, not
 * copied.
 */
package com.zendelix.showcase.map;

import android.app.Activity;
import android.content.Context;

import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.mountnpass.R;

public class SpeedDialConfig
{
    public final boolean enabled;
    /**
     * Index 0 is top, 1 is bottom and 3 is end. Index 2 has no setter here and stays -1.
     */
    public final int[] padding;
    /**
     * Only index 1, the top margin, has a setter. The other entries stay -1.
     */
    public final int[] margins;
    public final Integer labelRes;
    public final Boolean overlay;
    public final Integer iconRes;
    public final Boolean autoCollapse;
    public final Boolean showLabels;
    public final Boolean scrimEnabled;
    public final int position;
    public final Integer menuRes;

    private SpeedDialConfig(Builder builder) {
        enabled = builder.enabled;
        padding = builder.padding;
        margins = builder.margins;
        labelRes = builder.labelRes;
        overlay = builder.overlay;
        iconRes = builder.iconRes;
        autoCollapse = builder.autoCollapse;
        showLabels = builder.showLabels;
        scrimEnabled = builder.scrimEnabled;
        position = builder.position;
        menuRes = builder.menuRes;
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    public static SpeedDialConfig fromActivity(Activity activity) {
        // A height of -1 is treated as no inset.
        int inset = DisplayUtils.getNavigationBarHeight((Context) activity);
        if (inset == -1) {
            inset = 0;
        }
        return builder()
                .setMarginTop(inset)
                .setMenuRes(R.menu.map_additional_options_speed_dial_menu)
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder
    {
        private boolean enabled;
        private int[] padding;
        private int[] margins;
        private Integer labelRes;
        private Boolean overlay;
        private Integer iconRes;
        private Boolean autoCollapse;
        private Boolean showLabels;
        private Boolean scrimEnabled;
        private int position;
        private Integer menuRes;

        /**
         * Every option starts unset. The boolean enabled defaults to false, since a primitive has
         * no unset marker.
         */
        public Builder() {
            enabled = false;
            padding = new int[] { -1, -1, -1, -1 };
            margins = new int[] { -1, -1, -1, -1 };
            position = -1;
            autoCollapse = null;
            overlay = null;
            labelRes = null;
            iconRes = null;
            showLabels = null;
            scrimEnabled = null;
            menuRes = null;
        }

        /**
         * Copies every field, so build gives back an equal configuration. The arrays are the
         * config's own instances.
         */
        public Builder(SpeedDialConfig config) {
            enabled = config.enabled;
            padding = config.padding;
            margins = config.margins;
            labelRes = config.labelRes;
            autoCollapse = config.autoCollapse;
            overlay = config.overlay;
            iconRes = config.iconRes;
            showLabels = config.showLabels;
            scrimEnabled = config.scrimEnabled;
            position = config.position;
            menuRes = config.menuRes;
        }

        public Builder setEnabled(final boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setPaddingTop(int padding) {
            this.padding[0] = padding;
            return this;
        }

        public Builder setPaddingBottom(int padding) {
            this.padding[1] = padding;
            return this;
        }

        public Builder setPaddingEnd(int padding) {
            this.padding[3] = padding;
            return this;
        }

        public Builder setMarginTop(int margin) {
            this.margins[1] = margin;
            return this;
        }

        public Builder setOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder setAutoCollapse(boolean b) {
            this.autoCollapse = b;
            return this;
        }

        public Builder setShowLabels(boolean b) {
            this.showLabels = b;
            return this;
        }

        public Builder setScrimEnabled(boolean b) {
            this.scrimEnabled = b;
            return this;
        }

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public Builder setLabelRes(int labelRes) {
            this.labelRes = labelRes;
            return this;
        }

        public Builder setIconRes(int labelRes) {
            this.iconRes = labelRes;
            return this;
        }

        public Builder setMenuRes(final Integer menuRes) {
            this.menuRes = menuRes;
            return this;
        }

        /**
         * Null, meaning unset, counts as false.
         */
        public boolean isOverlay() {
            return overlay != null && overlay;
        }

        public int getPaddingTop() {
            return padding[0];
        }

        public int getPaddingBottom() {
            return padding[1];
        }

        public int getPaddingEnd() {
            return padding[3];
        }

        public int getMarginTop() {
            return margins[1];
        }

        /**
         * Compute the bottom offset from the {@link #getPaddingBottom()} value minus the
         * system bar height.
         *
         * @param context A valid activity context
         * @return The bottom offset in screen pixels, or 0 if no bottom padding is set
         * or the bar is higher than it
         */
        public int computeBottomOffset(Activity context) {
            // Worked example: a bottom padding of 200 and a bar height of 48 give an offset of
            // 152. A bar height of 250 gives 0, and an unset padding of -1 also gives 0.
            int bottomMargin = getPaddingBottom();
            if (bottomMargin == -1) {
                return 0;
            }
            // A bar height reported as -1 is treated as 0, so the full padding is returned.
            int navBarHeight = DisplayUtils.getNavigationBarHeight((Context) context);
            if (navBarHeight == -1) {
                navBarHeight = 0;
            }
            return navBarHeight <= bottomMargin ? bottomMargin - navBarHeight : 0;
        }

        public SpeedDialConfig build() {
            return new SpeedDialConfig(this);
        }
    }
}
