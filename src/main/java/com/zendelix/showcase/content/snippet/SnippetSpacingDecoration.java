/*
 * The gap is converted from dp to pixels once, when the decoration is built. Each item then sets
 * only its top offset, based on its adapter position.
 */
package com.zendelix.showcase.content.snippet;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.framework.utils.DisplayUtils;

/**
 * Leaves an 8dp gap above every list item but the first.
 */
public class SnippetSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SnippetSpacingDecoration(Context context) {
        spacing = DisplayUtils.dpToPx(context, 8);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Position 0 gets no gap. NO_POSITION (-1), for a view no longer in the adapter, also gets
        // 0.
        outRect.top = parent.getChildAdapterPosition(view) > 0 ? spacing : 0;
    }
}
