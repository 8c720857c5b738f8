package com.zendelix.showcase.content;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * Sizes of snippet teasers per list mode: 2 is the full-width list (default), 4 the grid, 7 and 8
 * the grouped lists of the discover page; any other value counts as 2.
 */
public final class SnippetLayouts {

    public static final int MODE_LIST = 2;
    public static final int MODE_GRID = 4;

    private SnippetLayouts() {
    }

    /**
     * Returns a valid list mode; a list mode passes unchanged, so converting twice is harmless.
     */
    public static int toListMode(int mode) {
        return mode == MODE_LIST || mode == MODE_GRID || mode == 7 || mode == 8 ? mode : MODE_LIST;
    }

    /**
     * Width and height of one item: the grid uses fixed 300dp columns, every other mode fills the
     * width.
     */
    public static ViewGroup.LayoutParams getItemLayoutParams(Context context, int listMode) {
        if (listMode == MODE_GRID) {
            return new ViewGroup.LayoutParams(DisplayUtils.dpToPx(context, 300), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static RecyclerView.LayoutParams createLayoutParams(Context context, int listMode) {
        return new RecyclerView.LayoutParams(getItemLayoutParams(context, listMode));
    }

    /**
     * Padding of one item: start, top, end, bottom.
     */
    public static int[] getItemPadding(Context context, int listMode) {
        int small = DisplayUtils.dpToPx(context, 4);
        return listMode == MODE_LIST ? new int[]{0, 0, 0, 0} : new int[]{small, small, small, small};
    }

    /**
     * Padding of the whole list: start, top, end, bottom.
     */
    public static int[] getPadding(Context context, int listMode) {
        int side = DisplayUtils.dpToPx(context, listMode == MODE_LIST ? 0 : 8);
        return new int[]{side, side, side, side};
    }

    public static CharSequence getTitle(Context context, OoiSnippet snippet) {
        return snippet.getTitle() != null ? snippet.getTitle() : "";
    }
}
