/*
 * Shows a card for the user's latest tour or track, or an empty-state prompt when there is none,
 * and turns taps into LatestTourAction events for a listener. The constructor inflates the layout
 * and looks up the child views once. After that, each apply call rebinds texts, visibilities and
 * click handlers, replacing the handlers set by the previous call. The labels and actions depend
 * on whether the item counts as done (imported or recorded) or planned. provideListener stores the
 * one receiver, and taps before it is set do nothing.
 */
package com.zendelix.showcase.community.latesttour

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendelix.formatter.DateFormatter
import com.zendelix.formatter.Formatter
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.content.snippet.views.OoiSnippetView
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.navigation.NavigationHelper

class MyPageLatestTourSnippetView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    LatestTourView {

    /**
     * Nullable, and every click handler uses a safe call, so taps before provideListener are
     * ignored.
     */
    private var listener: LatestTourActionListener? = null

    /**
     * All lateinit views are assigned in init(), which the constructor's init block runs, so they
     * are ready before apply can be called.
     */
    private lateinit var snippetView: OoiSnippetView
    private lateinit var titleText: TextView
    private lateinit var subText: TextView
    private lateinit var helpText: TextView
    private lateinit var firstActionButton: StandardButton
    private lateinit var secondActionButton: StandardButton
    private lateinit var dateFormatter: DateFormatter
    private lateinit var lockImage: ImageView
    private lateinit var downloadedImage: ImageView

    init {
        init(context)
    }

    private fun init(context: Context) {
        // Using this as the root attaches the inflated children to this LinearLayout, so the
        // findViewById calls below can find them.
        View.inflate(context, R.layout.view_my_page_latest_tour_snippet, this)
        snippetView = findViewById(R.id.latest_tour_ooi_snippet)
        titleText = findViewById(R.id.latest_tour_title)
        subText = findViewById(R.id.latest_tour_sub)
        helpText = findViewById(R.id.latest_tour_help_text)
        firstActionButton = findViewById(R.id.latest_tour_first_button)
        secondActionButton = findViewById(R.id.latest_tour_second_button)
        lockImage = findViewById(R.id.latest_tour_ooi_snippet_lock_image)
        downloadedImage = findViewById(R.id.latest_tour_ooi_snippet_download_image)

        // These handlers are defaults until apply runs. Either branch of apply then sets new
        // handlers on both buttons.
        firstActionButton.setOnClickListener { listener?.onLatestTourAction(LatestTourAction.NAVIGATE_TO_TOUR_PLANNER, null) }
        // A resource flag controls whether track recording is offered. When it is off, the second
        // button is hidden.
        if (resources.getBoolean(R.bool.track_recorder__enabled)) {
            secondActionButton.setOnClickListener { listener?.onLatestTourAction(LatestTourAction.NAVIGATE_TO_TRACK_RECORDER, null) }
        } else {
            secondActionButton.visibility = GONE
        }

        // One date formatter is built here and reused by every apply call.
        dateFormatter = Formatter.create(context).dateFormatter
    }

    override fun apply(oax: OAX, glideRequests: GlideRequests, formatter: Formatter, ooiDetailed: OoiDetailed?) {
        // Only TOUR or TRACK items get the filled card. A null item or any other type falls
        // through to the empty state.
        if (ooiDetailed != null && (ooiDetailed.type == OoiType.TOUR || ooiDetailed.type == OoiType.TRACK)) {
            snippetView.visibility = VISIBLE
            snippetView.apply(oax, glideRequests, formatter, ooiDetailed)

            // The safe cast gives null for anything that is not a Tour, such as a Track. That null
            // picks the track strings and EDIT_TRACK below.
            val tour = ooiDetailed as? Tour
            val meta = ooiDetailed.meta

            // The lock icon shows for every workflow state other than PUBLISHED.
            lockImage.visibility = if (meta.workflow == Meta.WorkflowState.PUBLISHED) GONE else VISIBLE
            downloadedImage.visibility =
                if (OfflineMapsLiveData.isOoiDownloaded(context, ooiDetailed.id)) VISIBLE else GONE
            subText.visibility = VISIBLE
            // Made visible again because an earlier empty-state call may have hidden it.
            secondActionButton.visibility = VISIBLE

            // The item counts as done when it is a Tour whose path came from GPX or a recording,
            // or when it is any Track. For example, a Track gives tour == null, so the help text
            // is latest_track_help_text_done and the edit action is EDIT_TRACK.
            if (tour?.path?.meta?.inputType == InputType.GPX || tour?.path?.meta?.inputType == InputType.RECORDED || ooiDetailed is Track) {
                subText.text = PlaceholderFormatter.from(context, R.string.done_on).valueParam(
                    dateFormatter.fromFormattedString(meta.timestamp.createdAt).formatWithFlags(16)
                ).format()
                // The visible text formats the date with flag value 16, while the content
                // description uses the default formatWithFlags, so screen readers may hear a
                // different date wording.
                subText.contentDescription = PlaceholderFormatter.from(context, R.string.done_on).valueParam(
                    dateFormatter.fromFormattedString(meta.timestamp.createdAt).formatWithFlags()
                ).format()
                helpText.setText(if (tour != null) R.string.latest_tour_help_text_done else R.string.latest_track_help_text_done)
                firstActionButton.setText(R.string.share)
                secondActionButton.setText(if (tour != null) R.string.edit_tour else R.string.edit_track)

                snippetView.setOnClickListener { listener?.onLatestTourAction(LatestTourAction.OPEN_OOI, ooiDetailed) }
                firstActionButton.setOnClickListener { listener?.onLatestTourAction(LatestTourAction.SHARE_OOI, ooiDetailed) }
                secondActionButton.setOnClickListener {
                    listener?.onLatestTourAction(
                        if (tour != null) LatestTourAction.EDIT_TOUR else LatestTourAction.EDIT_TRACK,
                        ooiDetailed
                    )
                }
            } else {
                // A planned tour: the same date logic as above, but with the planned_on wording.
                subText.text = PlaceholderFormatter.from(context, R.string.planned_on).valueParam(
                    dateFormatter.fromFormattedString(meta.timestamp.createdAt).formatWithFlags(16)
                ).format()
                subText.contentDescription = PlaceholderFormatter.from(context, R.string.planned_on).valueParam(
                    dateFormatter.fromFormattedString(meta.timestamp.createdAt).formatWithFlags()
                ).format()
                helpText.setText(R.string.latest_tour_help_text)
                firstActionButton.setText(R.string.share)
                secondActionButton.setText(R.string.start)

                snippetView.setOnClickListener { listener?.onLatestTourAction(LatestTourAction.OPEN_OOI, ooiDetailed) }
                firstActionButton.setOnClickListener { listener?.onLatestTourAction(LatestTourAction.SHARE_OOI, ooiDetailed) }
                secondActionButton.setOnClickListener {
                    // The action is chosen at tap time, not at bind time. It is START_NAVIGATION
                    // when navigation is enabled and USE_AS_TEMPLATE otherwise.
                    listener?.onLatestTourAction(
                        if (NavigationHelper.isNavigationEnabled(context)) LatestTourAction.START_NAVIGATION else LatestTourAction.USE_AS_TEMPLATE,
                        ooiDetailed
                    )
                }
            }
        } else {
            // The empty state hides the snippet and its badges, leaving only the prompt and the
            // buttons.
            snippetView.visibility = GONE
            lockImage.visibility = GONE
            downloadedImage.visibility = GONE
            subText.visibility = GONE

            helpText.setText(R.string.latest_tour_empty_help_text)
            firstActionButton.setText(R.string.tourplanner)
            // Shown again explicitly, so the empty state never depends on what an earlier call
            // left.
            firstActionButton.visibility = VISIBLE
            firstActionButton.setOnClickListener { listener?.onLatestTourAction(LatestTourAction.NAVIGATE_TO_TOUR_PLANNER, null) }
            secondActionButton.setText(R.string.alert_track_recorder_start_title)

            // The flag is checked again because the filled branch always makes the second button
            // visible.
            if (resources.getBoolean(R.bool.track_recorder__enabled)) {
                secondActionButton.visibility = VISIBLE
                secondActionButton.setOnClickListener { listener?.onLatestTourAction(LatestTourAction.NAVIGATE_TO_TRACK_RECORDER, null) }
            } else {
                secondActionButton.visibility = GONE
            }
        }
    }

    /**
     * Replaces any earlier listener. Only one receiver is kept.
     */
    override fun provideListener(listener: LatestTourActionListener) {
        this.listener = listener
    }
}
