package com.zendelix.showcase.content.verbose.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.CustomPage
import com.zendelix.sdk.objects.ooi.verbose.Document
import com.zendelix.sdk.objects.ooi.verbose.Event
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.objects.ooi.verbose.Guide
import com.zendelix.sdk.objects.ooi.verbose.Hut
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.objects.ooi.verbose.LandingPage
import com.zendelix.sdk.objects.ooi.verbose.Literature
import com.zendelix.sdk.objects.ooi.verbose.Lodging
import com.zendelix.sdk.objects.ooi.verbose.Offer
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction
import com.zendelix.sdk.objects.ooi.verbose.Organization
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SkiResort
import com.zendelix.sdk.objects.ooi.verbose.Story
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.content.VerboseContentBinder
import com.zendelix.showcase.content.verbose.VerboseActionListener
import com.zendelix.showcase.framework.TextViewUtils
import java.util.Locale

/**
 * Row of labels shown above an object's details: workflow state and labels such as premium or top.
 * Types with an empty handler get no labels.
 */
class OoiDetailedUpperLabelView : LinearLayout,
    OoiDetailedAction,
    VerboseContentBinder {

    /**
     * Only the constructors that take attributes exist, so this view is created from a layout.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun bind(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: Formatter,
        detailed: OoiDetailed,
    ) {
        // Clears the labels of a previous object, so applying this view again does not stack them.
        removeAllViews()
        detailed.apply(this)
    }

    /**
     * Builds one label with horizontal padding and appends it to the end of the row, so the call
     * order decides the order on screen. If no dot colour is given, -1 is passed on.
     */
    private fun addLabel(
        label: String,
        labelBgColor: Int,
        labelTextColor: Int,
        dotColor: Int = -1,
    ) {
        val labelView = TextView(context).apply {
            gravity = Gravity.CENTER_VERTICAL

            // Force dark could recolour the label; it is switched off so the given background and
            // text colours stay as chosen. The property exists only from API level Q.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isForceDarkAllowed = false
            }

            val margin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
            setPaddingRelative(margin, 0, margin, 0)
        }

        TextViewUtils.updateTextView(
            context,
            labelView,
            label,
            labelBgColor,
            labelTextColor,
            dotColor,
        )

        addView(labelView)
    }

    /**
     * A null state counts as unpublished, so objects without meta get the not-published label. A
     * DELETED object also falls through to that label when the dms flag is off.
     */
    private fun addWorkflowState(workflowState: Meta.WorkflowState?) {
        // The deleted check must come before the published check, or deleted objects would be
        // labelled as merely unpublished.
        if (workflowState == Meta.WorkflowState.DELETED && context.resources.getBoolean(R.bool.dms__enabled)) {
            addLabel(
                context.getString(R.string.deleted),
                ContextCompat.getColor(context, R.color.oa_gray_f3),
                ContextCompat.getColor(context, R.color.oa_gray_27),
                ContextCompat.getColor(context, R.color.oa_red_delete),
            )
        } else if (workflowState != Meta.WorkflowState.PUBLISHED) {
            addLabel(
                context.getString(R.string.not_published),
                ContextCompat.getColor(context, R.color.oa_gray_f3),
                ContextCompat.getColor(context, R.color.oa_gray_27),
                ContextCompat.getColor(context, R.color.oa_orange),
            )
        }
    }

    override fun handle(tour: Tour) {
        // Added first so the workflow label comes before any tour label in the row.
        addWorkflowState(tour.getMeta()?.workflow)

        // Premium, top and plan are mutually exclusive here, in that order of precedence: a tour
        // with both PREMIUM and TOP shows only the premium label.
        if (tour.hasLabel(Label.PREMIUM)) {
            addLabel(
                context.getString(R.string.premium),
                ContextCompat.getColor(context, R.color.oa_premium_gold),
                ContextCompat.getColor(context, R.color.oa_black),
            )
        } else if (tour.hasLabel(Label.TOP)) {
            // A fixed locale keeps the uppercasing the same on every device, whatever the user's
            // locale casing rules are.
            addLabel(
                context.getString(R.string.label_top).uppercase(Locale.ENGLISH),
                ContextCompat.getColor(context, R.color.oa_black),
                ContextCompat.getColor(context, R.color.oa_white),
            )
        } else if (tour.hasLabel(Label.PLAN)) {
            addLabel(
                context.getString(R.string.tour_plan).uppercase(Locale.ENGLISH),
                ContextCompat.getColor(context, R.color.oa_gray_57),
                ContextCompat.getColor(context, R.color.oa_white),
            )
        }
    }

    override fun handle(track: Track) {
        addWorkflowState(track.getMeta()?.workflow)

        // Every track gets this label, even a published one without other labels.
        addLabel(
            context.getString(R.string.track).uppercase(Locale.ENGLISH),
            ContextCompat.getColor(context, R.color.oa_gray_57),
            ContextCompat.getColor(context, R.color.oa_white),
        )
    }

    override fun handle(poi: Poi) {
        addWorkflowState(poi.getMeta()?.workflow)
    }

    override fun handle(region: Region) {
        addWorkflowState(region.getMeta()?.workflow)
    }

    override fun handle(gastronomy: Gastronomy) {
        addWorkflowState(gastronomy.getMeta()?.workflow)
    }

    override fun handle(avalancheReport: AvalancheReport) {
        // nothing
    }

    override fun handle(basket: Basket) {
        // nothing
    }

    override fun handle(comment: Comment) {
        addWorkflowState(comment.getMeta()?.workflow)
    }

    override fun handle(condition: Condition) {
        addWorkflowState(condition.getMeta()?.workflow)
    }

    override fun handle(customPage: CustomPage) {
        // nothing
    }

    override fun handle(document: Document) {
        // nothing
    }

    override fun handle(event: Event) {
        addWorkflowState(event.getMeta()?.workflow)
    }

    override fun handle(hut: Hut) {
        // nothing
    }

    override fun handle(image: Image) {
        // nothing
    }

    override fun handle(knowledgePage: KnowledgePage) {
        // nothing
    }

    override fun handle(landingPage: LandingPage) {
        // nothing
    }

    override fun handle(lodging: Lodging) {
        addWorkflowState(lodging.getMeta()?.workflow)
    }

    override fun handle(offer: Offer) {
        addWorkflowState(offer.getMeta()?.workflow)
    }

    override fun handle(organization: Organization) {
        // nothing
    }

    override fun handle(skiResort: SkiResort) {
        // nothing
    }

    /**
     * Stories show no workflow label, only TOP.
     */
    override fun handle(story: Story) {
        if (story.hasLabel(Label.TOP)) {
            addLabel(
                context.getString(R.string.label_top).uppercase(Locale.ENGLISH),
                ContextCompat.getColor(context, R.color.oa_black),
                ContextCompat.getColor(context, R.color.oa_white),
            )
        }
    }

    override fun handle(task: Task) {
        // nothing
    }

    override fun handle(user: User) {
        // nothing
    }

    override fun handle(guide: Guide) {
        // nothing
    }

    /**
     * Literature shows no workflow label, only PREMIUM.
     */
    override fun handle(literature: Literature) {
        if (literature.hasLabel(Label.PREMIUM)) {
            addLabel(
                context.getString(R.string.premium),
                ContextCompat.getColor(context, R.color.oa_premium_gold),
                ContextCompat.getColor(context, R.color.oa_black),
            )
        }
    }

    override fun handle(facility: Facility) {
        addWorkflowState(facility.getMeta()?.workflow)
    }

    override fun handle(accessibilityReport: AccessibilityReport) {
        // nothing
    }

    override fun provideListener(listener: VerboseActionListener) {
        // not used
    }
}
