package com.zendelix.showcase.content.snippet.views

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * SnippetCardView counts the rows a card uses (category/region, rating, teaser lines, title) to
 * decide whether the distance row still fits. Candidate slip SnippetCardView.java:386: the teaser
 * sets the count to its own lines instead of adding them, dropping the category row.
 */
@RunWith(RobolectricTestRunner::class)
class SnippetCardLinesTest {

    @Test
    fun teaserLinesAddToTheCategoryRow() {
        val context = RuntimeEnvironment.getApplication()
        val card = ConstraintLayout(context)
        fun text(id: Int) = TextView(context).also { it.id = id; card.addView(it) }
        text(R.id.snippet_title); text(R.id.text_category); text(R.id.text_separator); text(R.id.text_region)
        text(R.id.text_distance)
        val teaser = text(R.id.text_teaser)
        // a laid-out one-line teaser from an earlier bind (recycled card)
        teaser.text = "Old teaser"
        card.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        card.layout(0, 0, 1000, 1000)
        assertEquals(1, teaser.lineCount)

        val snippet = PoiSnippet.builder().id("p1").title("Chapel")
            .category(Category.builder().id("c1").title("Chapel").build())
            .primaryRegion(RelatedRegion.builder().id("r1").title("Lindtal").build())
            .teaserText("A small chapel")
            .point(ApiLocation(47.0, 11.0))
            .build()
        val view = PoiSnippetView(card)
        view.apply(OAX(context), null, Formatter.create(context), snippet)

        val usedLines = SnippetCardView::class.java.getDeclaredField("usedLines").apply { isAccessible = true }
        // category/region row + one teaser line (the title is added after layout)
        assertEquals(2, usedLines.getInt(view))
    }
}
