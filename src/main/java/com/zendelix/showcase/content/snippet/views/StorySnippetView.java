/*
 * Story card that adds a category or date row and a teaser to the shared card. Through
 * `super.handle` it shows distance and rating. The region slot shows the story's last-modified
 * date, and the teaser's max lines are set after layout by the base class.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;

public class StorySnippetView extends SnippetCardView {

    private TextView categoryView;
    private TextView separatorView;
    private TextView regionView;
    private TextView teaserView;

    StorySnippetView(ConstraintLayout container) {
        super(container);
        categoryView = (TextView) container.findViewById(R.id.text_category);
        separatorView = (TextView) container.findViewById(R.id.text_separator);
        regionView = (TextView) container.findViewById(R.id.text_region);
        teaserView = (TextView) container.findViewById(R.id.text_teaser);
    }

    @Override
    public void handle(StorySnippet oox) {
        // Runs the base distance and rating first, so `hasRating` and the row count include the
        // rating row.
        super.handle(oox);

        setCategoryAndRegion(this.categoryView, this.separatorView, this.regionView, oox);
        setTextIfPresent(teaserView, oox.getTeaserText());
    }

    @Override
    protected void setMaxLines(int lines) {
        // Receives the teaser limit computed in `updateLineCounts` once the title has been laid
        // out.
        teaserView.setMaxLines(lines);
    }
}
