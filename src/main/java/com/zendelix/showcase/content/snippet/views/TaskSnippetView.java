/*
 * Task card that shows a last-modified date row and a teaser, each hidden when absent and each
 * counting toward the card's rows. The teaser's max lines are adjusted by the base class after
 * layout.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;

public class TaskSnippetView extends SnippetCardView {

    private TextView updatedAtView;
    private TextView teaserView;

    TaskSnippetView(ConstraintLayout container) {
        super(container);
        updatedAtView = (TextView) container.findViewById(R.id.text_updated_at);
        teaserView = (TextView) container.findViewById(R.id.text_teaser);
    }

    @Override
    public void handle(TaskSnippet oox) {
        // A task snippet gets no rating or distance from the base handler, which is empty for this
        // type.
        super.handle(oox);

        // A missing meta or timestamp yields null, which hides the date row instead of failing.
        final String lastModifiedAt = (oox.getMeta() == null || oox.getMeta().getTimestamp() == null) ? null :
                oox.getMeta().getTimestamp().getLastModifiedAt();

        if (lastModifiedAt != null) {
            updatedAtView.setVisibility(View.VISIBLE);
            // The date row counts as one row toward the distance line's space check.
            updatedAtView.setText(dateFormatter.fromFormattedString(lastModifiedAt).formatWithFlags(131092));
            this.usedLines++;
        } else {
            updatedAtView.setVisibility(View.GONE);
        }

        setTextIfPresent(teaserView, oox.getTeaserText());
    }

    @Override
    protected void setMaxLines(int lines) {
        // Caps only the teaser; the date row is a single line.
        teaserView.setMaxLines(lines);
    }
}
