package com.zendelix.showcase.map;

import android.content.Context;

import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * Hears which map item (snippet) is selected on the map; the source is the listener that
 * reported it first.
 */
public interface MapItemListener {

    void onMapItemSelected(MapItemListener source, OoiSnippet ooi);

    void onMapItemDeselected(MapItemListener source, OoiSnippet deselected);

    void onMapItemChanged(MapItemListener source, OoiSnippet oldSelection, boolean selectionChanged);

    /**
     * The height the snippet card of a selected map item takes at the bottom of the map.
     */
    static int getBottomPadding(Context context) {
        return DisplayUtils.dpToPx(context, 128);
    }

    /**
     * The height of the system's navigation bar, 0 when there is none.
     */
    static int navigationBarHeight(Context context) {
        return Math.max(0, DisplayUtils.getNavigationBarHeight(context));
    }
}
