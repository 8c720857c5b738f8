/*
 * Builds a pill-shaped toolbar card that holds a horizontal row of tappable actions, each either a
 * text label or an icon with an optional caret, with thin divider views between actions. Each
 * action view carries its tag string and dividers carry none, and actionChildIndex relies on that
 * null tag to turn an action position into a child position when inserting. Taps on an action or
 * caret pass the view's tag to actionListener. The card holds clickability and text color, copies
 * them onto new views, and pushes them to existing children through setClickable and
 * setActionTextColor.
 */
package com.zendelix.showcase.framework.views

import android.animation.LayoutTransition
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.extensions.getChildViews
import com.zendelix.showcase.framework.extensions.setupView

class ToolsCardView : CardView {

    /**
     * Receives the tag string given to addAction for the action that was tapped.
     */
    interface ActionListener {
        fun onToolActionClick(tag: String)
    }

    /**
     * While null, taps on actions are ignored.
     */
    var actionListener: ActionListener? = null

    private lateinit var linearLayoutContainer: LinearLayout

    /**
     * Applied to each text action when it is created and again to all of them in
     * setActionTextColor.
     */
    @ColorInt
    private var textColor: Int = 0

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        setCardBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray))
        textColor = ContextCompat.getColor(context, R.color.oa_gray_divider)

        linearLayoutContainer = LinearLayout(context).apply {
            layoutTransition = LayoutTransition()
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(ContextCompat.getColor(context, R.color.oa_gray))
        }

        addView(linearLayoutContainer, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT)
        )
    }

    /**
     * Setting the radius to half the new height makes the short ends fully round; for example, a
     * height of 48 px gives a 24 px radius.
     */
    override fun onSizeChanged(xNew: Int, yNew: Int, xOld: Int, yOld: Int) {
        super.onSizeChanged(xNew, yNew, xOld, yOld)

        // Rounding the corners
        radius = yNew / 2.0f
    }

    fun setColor(@ColorInt color: Int) {
        setCardBackgroundColor(color)
    }

    /**
     * Stores the color for text actions added later and recolors the existing ones; icons, carets
     * and dividers are skipped because they are not TextViews.
     */
    fun setActionTextColor(@ColorInt color: Int) {
        textColor = color

        linearLayoutContainer.getChildViews().forEach {
            if (it is TextView) {
                it.setTextColor(textColor)
            }
        }
    }

    /**
     * Removes all actions.
     */
    fun clear() {
        // Dividers are removed too, so the next action added starts a fresh row with no leading
        // divider.
        linearLayoutContainer.removeAllViews()
    }

    fun addAction(text: String, tag: String, index: Int? = null) {
        val horizontalPadding = DisplayUtils.dpToPx(context, 10.0f)
        val verticalPadding = DisplayUtils.dpToPx(context, 8.0f)

        val textView = TextView(context).apply {
            this.tag = tag
            maxLines = 1
            this.text = text
            gravity = Gravity.CENTER
            setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f)
            setTextColor(textColor)
            // Zero specs measure the label at its natural size, padding included, so minWidth adds
            // two more paddings of slack; for example, a measured width of 100 px with 20 px
            // padding gives a minWidth of 140 px.
            measure(0, 0)
            minWidth = measuredWidth + horizontalPadding * 2
            setupView()
            // Copies the card's current clickable state; later changes reach this view through
            // setClickable.
            isClickable = this@ToolsCardView.isClickable
            if (isClickable) {
                setOnClickListener { view ->
                    val tag = view.tag as? String ?: return@setOnClickListener
                    actionListener?.onToolActionClick(tag)
                }
            }
        }

        // Zero width with weight 1 shares the row's spare width by weight, so a text action gets
        // half the share of an icon, which has weight 2.
        val layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f).apply {
            gravity = Gravity.CENTER
        }

        // Read before any insertion, so the first action in an empty row gets no divider.
        val needsDivider = linearLayoutContainer.childCount > 0

        if (index != null) {
            // Map the caller's index to the child where that action starts, skipping dividers. For
            // example, with three text actions, index 1 maps to child 2. An index that lands
            // outside the current children falls through to appending at the end.
            val actualIndex = actionChildIndex(index)

            if (actualIndex in 0 until linearLayoutContainer.childCount) {
                // The action takes the insertion slot and the divider goes right after it, so the
                // divider separates it from the action that now follows.
                linearLayoutContainer.addView(textView, actualIndex, layoutParams)
                // For example, inserting at index 0 into [A, divider, B] gives [new, divider, A,
                // divider, B].
                addDivider(actualIndex + 1)
                return
            }
        }

        if (needsDivider) {
            addDivider()
        }

        linearLayoutContainer.addView(textView, layoutParams)
    }

    /**
     * Adds a clickable icon that has an attached drop-down caret.
     *
     * @param icon Drawable resource ID.
     * @param tag Action that will be called on click of the icon or caret (if shown).
     * @param addDropDownIcon If true, the caret icon is shown next to the icon drawable.
     * @param index Position to insert the icon at. if null, then the icon is added at the end.
     */
    fun addAction(@DrawableRes icon: Int, tag: String, addDropDownIcon: Boolean = false, index: Int? = null) {
        val horizontalPadding = DisplayUtils.dpToPx(context, 8.0f)
        val verticalPadding = DisplayUtils.dpToPx(context, 4.0f)

        val imageView = ImageView(context).apply {
            this.tag = tag
            adjustViewBounds = true
            maxWidth = DisplayUtils.dpToPx(context, 44.0f)
            maxHeight = DisplayUtils.dpToPx(context, 40.0f)
            setImageResource(icon)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // With a caret, the right padding moves onto the caret so the icon and caret sit
            // together.
            setPadding(horizontalPadding, verticalPadding, if (addDropDownIcon) 0 else horizontalPadding, verticalPadding)
            setupView()
            isClickable = this@ToolsCardView.isClickable
        }

        val imageArrow = if (addDropDownIcon) {
            // This view gets a click listener below when the card is clickable, which also marks
            // it clickable.
            ImageView(context).apply {
                this.tag = tag
                setImageResource(R.drawable.ic_caret_down)
                colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, R.color.oa_white), PorterDuff.Mode.SRC_IN)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(0, verticalPadding, horizontalPadding, verticalPadding)
            }
        } else {
            null
        }

        // One listener serves both the icon and the caret, and both report the same tag.
        if (isClickable) {
            val clickListener = View.OnClickListener { view ->
                val tag = view.tag as? String ?: return@OnClickListener
                actionListener?.onToolActionClick(tag)
            }
            imageView.setOnClickListener(clickListener)
            imageArrow?.setOnClickListener(clickListener)
        }

        val layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f).apply {
            gravity = Gravity.CENTER
        }

        // Weight 1 against the icon's 2 gives the caret half of the icon's width share.
        val arrowLayoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f).apply {
            gravity = Gravity.CENTER
        }

        val needsDivider = linearLayoutContainer.childCount > 0

        if (index != null) {
            // Same mapping as the text variant. A caret shares its icon's tag, so it is never
            // counted as a divider.
            val actualIndex = actionChildIndex(index)

            if (actualIndex in 0 until linearLayoutContainer.childCount) {
                linearLayoutContainer.addView(imageView, actualIndex, layoutParams)

                if (addDropDownIcon) {
                    linearLayoutContainer.addView(imageArrow!!, actualIndex + 1, arrowLayoutParams)
                }

                // With a caret, the divider goes after the caret, two slots past the icon, rather
                // than between the icon and its caret.
                addDivider(actualIndex + if (addDropDownIcon) 2 else 1)
                return
            }
        }

        if (needsDivider) {
            addDivider()
        }

        linearLayoutContainer.addView(imageView, layoutParams)

        if (addDropDownIcon) {
            linearLayoutContainer.addView(imageArrow!!, arrowLayoutParams)
        }
    }

    /**
     * Returns view that was added via [ToolsCardView.addAction].
     */
    fun getActionView(tag: String): View? = linearLayoutContainer.findViewWithTag(tag)

    /**
     * Returns the child position just after the index-th divider, 0 for index 0, or -1 when the
     * row has fewer dividers than index. Each divider is spotted by its null tag, so any tagless
     * child in the container would be counted as one.
     */
    private fun actionChildIndex(index: Int): Int {
        if (index == 0) return 0
        var dividers = 0
        for (i in 0 until linearLayoutContainer.childCount) {
            // Because of the short-circuit, the divider count only grows for tagless children.
            if (linearLayoutContainer.getChildAt(i).tag == null && ++dividers == index) return i + 1
        }
        return -1
    }

    /**
     * Adds a 1 dp wide, full-height divider at the given child position, or at the end when the
     * position is null.
     */
    private fun addDivider(index: Int? = null) {
        val dividerView = View(context).apply {
            setBackgroundResource(R.color.oa_gray_divider)
        }

        if (index != null) {
            linearLayoutContainer.addView(
                    dividerView,
                    index,
                    LayoutParams(DisplayUtils.dpToPx(context, 1.0f), LayoutParams.MATCH_PARENT)
            )
        } else {
            linearLayoutContainer.addView(
                    dividerView,
                    LayoutParams(DisplayUtils.dpToPx(context, 1.0f), LayoutParams.MATCH_PARENT)
            )
        }
    }

    /**
     * Reapplies clickability to every child, dividers included. A divider's null tag means its
     * listener never calls actionListener.
     */
    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)
        linearLayoutContainer.isClickable = clickable
        linearLayoutContainer.getChildViews().forEach { view ->
            if (clickable) {
                view.setOnClickListener { v -> (v.tag as? String)?.let { actionListener?.onToolActionClick(it) } }
            } else {
                view.setOnClickListener(null)
            }
            // Setting a click listener marks a view clickable, even when the listener is null, so
            // this line comes after it to leave the requested state.
            view.isClickable = clickable
        }
    }

}
