/*
 * Shows a configurable Material dialog from a fragment whose whole setup travels in its arguments
 * Bundle. Callers fill a Builder, whose buildArgs writes every option under a fixed key. onCreate
 * reads the same keys back into private fields, and onCreateDialog turns those fields into a
 * MaterialDialog with a title, a message, buttons, an optional checkbox and at most one body: a
 * list, a text field or a progress view. User actions reach the overridable hooks first and then
 * the Listener or MultiChoiceListener. The checkbox state and typed text stay on the fragment for
 * callers to read afterwards.
 */
package com.zendelix.showcase.framework.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.input.input
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.VibratorUtils

/**
 * Subclasses can override the protected hooks near the end to react to buttons, list taps and
 * showing without setting the listeners.
 */
open class AlertDialogFragment : BaseDialogFragment() {
    /*
        access parameters
     */

    private var title: String? = null
    private var message: String? = null
    private var positiveButton: String? = null
    private var neutralButton: String? = null
    private var negativeButton: String? = null
    private var _items: Array<String>? = null
    /**
     * Reads the Bundle while the field is still null, so the items are available even before
     * onCreate has copied them.
     */
    val items: Array<String>?
        get() {
            return _items ?: arguments?.getStringArray(ARG_ITEMS)
        }
    /**
     * Per-item checked flags for a multi-choice list; when non-null they select multi-choice mode
     * over single choice.
     */
    private var checkedItems: BooleanArray? = null
    /**
     * Index preselected in a single-choice list; Int.MIN_VALUE, the Builder's default, means a
     * plain list with no choice marks.
     */
    private var checkedItem = 0
    private var _tags: Array<String>? = null
    /**
     * Not used to build the dialog; carried in the arguments so code holding the fragment can read
     * them, with the same Bundle fallback as items.
     */
    val tags: Array<String>?
        get() {
            return _tags ?: arguments?.getStringArray(ARG_TAGS)
        }
    private var cancelable = false
    private var cancelableOnTouchOutside = false
    private var autoDismissOnSingleChoice = false
    private var textInput = false
    private var textInputHint = ""
    private var textInputType = 0
    private var progress = false
    private var checkBox = false
    private var checkBoxText = ""
    private var checkBoxChecked = false
    /**
     * Reflects the checkbox as last toggled, since the checkbox callback writes checkBoxChecked;
     * before any toggle it is the initial value from the arguments.
     */
    val isChecked: Boolean
        get() = checkBoxChecked
    private var bottomSheet = false
    /**
     * Written by the text-input callback; stays null if the dialog has no text field or nothing
     * was entered.
     */
    var editTextInput: String? = null
        private set

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    @BaseFragment.FragmentBinding
    private var multiChoiceListener: MultiChoiceListener? = null

    /*
        internal
     */

    private fun hasCheckedItems(): Boolean {
        // Any non-null array counts, even one with every flag false, which still yields a
        // multi-choice list with nothing preselected.
        return checkedItems != null
    }

    private fun hasCheckedItem(): Boolean {
        // True for -1, which singleChoiceItems accepts as "nothing checked", and false for
        // Int.MIN_VALUE or an index past the end. With three items, -1 and 2 pass, while 3 and
        // Int.MIN_VALUE fail.
        return checkedItem != Int.MIN_VALUE && checkedItem < (_items?.size ?: 0)
    }

    /*
        ui
     */

    //region ui

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every field below comes only from the arguments, so a fragment made without them has
        // nothing to show and stops here with a clear message.
        requireNotNull(arguments) { "AlertDialogFragment has to be created via its Builder" }

        title = arguments!!.getString(ARG_TITLE)
        message = arguments!!.getString(ARG_MESSAGE)
        positiveButton = arguments!!.getString(ARG_POSITIVE_BUTTON)
        neutralButton = arguments!!.getString(ARG_NEUTRAL_BUTTON)
        negativeButton = arguments!!.getString(ARG_NEGATIVE_BUTTON)
        _items = arguments!!.getStringArray(ARG_ITEMS)
        checkedItems = arguments!!.getBooleanArray(ARG_CHECKED_ITEMS)
        // No default is given because buildArgs always writes this key; a Bundle without it would
        // read 0 and preselect the first item.
        checkedItem = arguments!!.getInt(ARG_CHECKED_ITEM)
        _tags = arguments!!.getStringArray(ARG_TAGS)
        // These defaults match the Builder's own and only matter if a key is absent from the
        // Bundle.
        cancelable = arguments!!.getBoolean(ARG_CANCELABLE, true)
        cancelableOnTouchOutside = arguments!!.getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, true)
        autoDismissOnSingleChoice = arguments!!.getBoolean(ARG_AUTO_DISMISS_ON_SINGLE_CHOICE, true)
        textInput = arguments!!.getBoolean(ARG_TEXT_INPUT, false)
        textInputHint = arguments!!.getString(ARG_TEXT_INPUT_HINT, "")
        textInputType = arguments!!.getInt(ARG_TEXT_INPUT_TYPE, InputType.TYPE_CLASS_TEXT)
        progress = arguments!!.getBoolean(ARG_PROGRESS, false)
        checkBox = arguments!!.getBoolean(ARG_CHECKBOX, false)
        checkBoxText = arguments!!.getString(ARG_CHECKBOX_TEXT, "")
        checkBoxChecked = arguments!!.getBoolean(ARG_CHECKBOX_CHECKED, false)
        bottomSheet = arguments!!.getBoolean(ARG_BOTTOM_SHEET, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The bottom-sheet behaviour only changes how the dialog is laid out; every option below
        // applies to both forms.
        val builder = MaterialDialog(
            requireContext(),
            if (bottomSheet) BottomSheet(LayoutMode.WRAP_CONTENT) else MaterialDialog.DEFAULT_BEHAVIOR
        )
            .cancelable(cancelable)
            .cancelOnTouchOutside(cancelableOnTouchOutside)
        // Fires once the window is visible, giving subclasses a point for work that needs the
        // shown dialog.
        builder.setOnShowListener { onShown() }
        // Keeps DialogFragment's own cancelable flag equal to the dialog's, since the fragment
        // applies its flag to the dialog it hosts.
        isCancelable = cancelable
        if (title != null) {
            builder.title(text = title!!)
        }

        // message
        if (!progress && message != null) {
            // In progress mode the message goes into the progress layout instead, so it is left
            // out here to avoid showing it twice.
            builder.message(text = message)
        }

        // buttons

        val positiveButton = positiveButton
        // The local copy allows the smart cast to String, which a mutable property would not.
        if (positiveButton != null) {
            builder.positiveButton(text = positiveButton) { builder ->
                onButtonClick(WhichButton.POSITIVE)
                // The hook runs before the listener. The button constants are negative, so they
                // cannot clash with the list indices the same listener receives.
                listener?.onClick(this@AlertDialogFragment, DialogInterface.BUTTON_POSITIVE)
            }
        }

        if (neutralButton != null) {
            builder.neutralButton(text = neutralButton) { builder ->
                onButtonClick(WhichButton.NEUTRAL)
                listener?.onClick(this@AlertDialogFragment, DialogInterface.BUTTON_NEUTRAL)
            }
        }

        if (negativeButton != null) {
            builder.negativeButton(text = negativeButton) { builder ->
                onButtonClick(WhichButton.NEGATIVE)
                listener?.onClick(this@AlertDialogFragment, DialogInterface.BUTTON_NEGATIVE)
            }
        }

        if (neutralButton != null || negativeButton != null) {
            // Vibrates while the dialog is being built, not on a click, and only when a neutral or
            // negative button is present.
            VibratorUtils.vibrateUiAction(builder.getContext())
        }

        // checkbox

        if (checkBox && !checkBoxText.isNullOrEmpty()) {
            // The prompt is added only with non-empty text; the callback keeps checkBoxChecked in
            // step so isChecked reads the current state.
            builder.checkBoxPrompt(
                isCheckedDefault = checkBoxChecked,
                text = checkBoxText
            ) { checked ->
                checkBoxChecked = checked
            }
        }

        // items

        if (_items != null) {
            // Only one body is added: a list when items exist, otherwise a text field, otherwise
            // the progress view. Within a list, a checked-items array wins over a single checked
            // index.
            if (hasCheckedItems()) {
                // Converts the flags to the indices to preselect, e.g. [true, false, true] becomes
                // [0, 2].
                val selectedIndices = checkedItems?.indices?.filter { index -> checkedItems!![index] }?.toIntArray() ?: intArrayOf()
                builder.listItemsMultiChoice(
                    items = _items!!.asList(),
                    initialSelection = selectedIndices
                ) { _, selection, texts ->
                    multiChoiceItemCallback(selection, texts.map { it.toString() })
                    // The hook gets both indices and texts, the listener only the indices.
                    multiChoiceListener?.onClick(this@AlertDialogFragment, selection)
                }
            } else if (hasCheckedItem()) {
                // With auto-dismiss on, a tap is reported at once and the callback closes the
                // dialog; with it off, the choice is reported only when the positive button is
                // pressed.
                builder.listItemsSingleChoice(
                    items = _items!!.asList(),
                    initialSelection = checkedItem,
                    waitForPositiveButton = !autoDismissOnSingleChoice
                ) { _, index, text ->
                    itemCallback(index, text.toString())
                    listener?.onClick(this@AlertDialogFragment, index)
                    if (autoDismissOnSingleChoice) {
                        builder.dismiss()
                    }
                }
            } else {
                // A plain list reports each tap with its index; no selection state is kept.
                builder
                    .listItems(
                        items = _items!!.asList()
                    ) { _, index, text ->
                        itemCallback(index, text.toString())
                        listener?.onClick(this@AlertDialogFragment, index)
                    }
            }
        } else if (textInput) {

            // Empty input is not accepted, and changes are reported as they happen rather than on
            // the positive button, so editTextInput follows the field while the user types.
            builder.input(
                hintRes = null,
                hint = textInputHint,
                prefillRes = null,
                prefill = null,
                allowEmpty = false,
                waitForPositiveButton = false,
                inputType = textInputType,
            ) { inputDialog: MaterialDialog, text: CharSequence ->
                editTextInput = text.toString()
            }
        } else if (progress) {
            // Inflated without a parent; the dialog becomes its container through customView
            // below.
            val progressLayout: View = LayoutInflater.from(builder.getContext()).inflate(R.layout.alert_dialog_layout_progress, null)
            val progressMessage = progressLayout.findViewById<TextView>(R.id.progress_message)
            // The message line is hidden rather than left blank when no message was given.
            if (message != null) {
                progressMessage.text = message
                progressMessage.visibility = View.VISIBLE
            } else {
                progressMessage.visibility = View.GONE
            }
            builder.customView(
                viewRes = null,
                view = progressLayout,
                scrollable = false,
                horizontalPadding = false,
                noVerticalPadding = false,
                dialogWrapContent = false
            )
        }

        // The dialog is shown here and also returned, so the fragment hosts the instance that is
        // already showing.
        builder.show()
        return builder
    }

    /**
     * Empty by default; itemCallback covers both single-choice and plain list taps, and each hook
     * runs before the matching listener.
     */
    protected open fun onButtonClick(which: WhichButton) {}
    protected open fun itemCallback(which: Int, text: String) {}
    protected open fun multiChoiceItemCallback(which: IntArray, texts: List<String>) {}
    protected open fun onShown() {}

    //endregion

    interface Listener {
        /**
         * which is a DialogInterface button constant for button clicks, or the item index for list
         * taps.
         */
        fun onClick(dialog: AlertDialogFragment, which: Int)
    }

    interface MultiChoiceListener {
        /**
         * which holds the indices of the selected items.
         */
        fun onClick(dialog: AlertDialogFragment, which: IntArray)
    }

    /**
     * Collects options through chained setters; build or buildArgs turns them into the Bundle that
     * onCreate reads, so each option needs a matching key on both sides.
     */
    class Builder {
        private var title: String? = null
        private var message: String? = null
        private var positiveButton: String? = null
        private var neutralButton: String? = null
        private var negativeButton: String? = null
        private var items: Array<String>? = null
        private var tags: Array<String>? = null
        private var checkedItems: BooleanArray? = null
        /**
         * Int.MIN_VALUE marks a plain list; singleChoiceItems replaces it with -1 or a real index.
         */
        private var checkedItem = Int.MIN_VALUE
        private var cancelable = true
        private var cancelableOnTouchOutside = true
        private var autoDismissOnSingleChoice = true
        /**
         * Null if never set; onCreate then reads an empty hint, because Bundle.getString with a
         * default also returns the default for a stored null.
         */
        private var textInputHint: String? = null
        private var textInput = false
        private var textInputType = InputType.TYPE_CLASS_TEXT
        private var progress = false
        private var checkBox = false
        private var checkBoxText = ""
        private var checkBoxChecked = false
        private var bottomSheet = false
        fun title(title: String?): Builder {
            this.title = title
            return this
        }

        fun message(message: String?): Builder {
            this.message = message
            return this
        }

        fun positiveButton(positiveButton: String?): Builder {
            this.positiveButton = positiveButton
            return this
        }

        fun neutralButton(neutralButton: String?): Builder {
            this.neutralButton = neutralButton
            return this
        }

        fun negativeButton(negativeButton: String?): Builder {
            this.negativeButton = negativeButton
            return this
        }

        /**
         * The list overloads only convert to arrays and delegate.
         */
        fun items(items: List<String>): Builder {
            return items(items.toTypedArray())
        }

        fun singleChoiceItems(items: List<String>, checkedItem: Int): Builder {
            return singleChoiceItems(items.toTypedArray(), checkedItem)
        }

        fun items(items: Array<String>): Builder {
            this.items = items
            // Resets any index from an earlier singleChoiceItems call, so whichever of the two is
            // called last decides the list type.
            checkedItem = Int.MIN_VALUE
            return this
        }

        fun singleChoiceItems(items: Array<String>, checkedItem: Int): Builder {
            this.items = items
            this.checkedItem = checkedItem
            // With four items, -1 through 3 pass, while 4 or -2 throw.
            if (this.checkedItem < -1 || this.checkedItem >= items.size) {
                throw IllegalArgumentException("checkedItem must be in [0,items.length[ or -1 to indicate 'no checked item'")
            }
            return this
        }

        fun tags(tags: List<String>): Builder {
            return tags(tags.toTypedArray())
        }

        fun tags(tags: Array<String>): Builder {
            this.tags = tags
            return this
        }

        fun cancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun cancelableOnTouchOutside(cancelableOnTouchOutside: Boolean): Builder {
            this.cancelableOnTouchOutside = cancelableOnTouchOutside
            return this
        }

        fun autoDismissOnSingleChoice(autoDismissOnSingleChoice: Boolean): Builder {
            this.autoDismissOnSingleChoice = autoDismissOnSingleChoice
            return this
        }

        fun textInput(textInput: Boolean): Builder {
            this.textInput = textInput
            return this
        }

        fun textInputHint(textInputHint: String): Builder {
            this.textInputHint = textInputHint
            return this
        }

        fun textInputType(textInputType: Int): Builder {
            this.textInputType = textInputType
            return this
        }

        /**
         * Progress shows only when neither items nor text input are set, and it moves the message
         * into the progress layout.
         */
        fun progress(progress: Boolean): Builder {
            this.progress = progress
            return this
        }

        fun checkBox(checkBox: Boolean): Builder {
            this.checkBox = checkBox
            return this
        }

        fun checkBoxChecked(checkBoxChecked: Boolean): Builder {
            this.checkBoxChecked = checkBoxChecked
            return this
        }

        fun checkBoxText(checkBoxText: String): Builder {
            this.checkBoxText = checkBoxText
            return this
        }

        fun bottomSheet(bottomSheet: Boolean): Builder {
            this.bottomSheet = bottomSheet
            return this
        }

        /**
         * Every field is written, nulls and defaults included, so onCreate finds each key.
         */
        fun buildArgs(): Bundle {
            return Bundle().apply { 
                putString(ARG_TITLE, title)
                putString(ARG_MESSAGE, message)
                putString(ARG_POSITIVE_BUTTON, positiveButton)
                putString(ARG_NEUTRAL_BUTTON, neutralButton)
                putString(ARG_NEGATIVE_BUTTON, negativeButton)
                putStringArray(ARG_ITEMS, items)
                putBooleanArray(ARG_CHECKED_ITEMS, checkedItems)
                putInt(ARG_CHECKED_ITEM, checkedItem)
                putStringArray(ARG_TAGS, tags)
                putBoolean(ARG_CANCELABLE, cancelable)
                putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, cancelableOnTouchOutside)
                putBoolean(ARG_AUTO_DISMISS_ON_SINGLE_CHOICE, autoDismissOnSingleChoice)
                putBoolean(ARG_TEXT_INPUT, textInput)
                putString(ARG_TEXT_INPUT_HINT, textInputHint)
                putInt(ARG_TEXT_INPUT_TYPE, textInputType)
                putBoolean(ARG_PROGRESS, progress)
                putBoolean(ARG_CHECKBOX, checkBox)
                putString(ARG_CHECKBOX_TEXT, checkBoxText)
                putBoolean(ARG_CHECKBOX_CHECKED, checkBoxChecked)
                putBoolean(ARG_BOTTOM_SHEET, bottomSheet)
            }
        }

        /**
         * Always creates the base class; a subclass needs its own instance with arguments taken
         * from buildArgs.
         */
        fun build(): AlertDialogFragment {
            val fragment = AlertDialogFragment()
            fragment.arguments = buildArgs()
            return fragment
        }
    }

    /**
     * Keys shared by buildArgs and onCreate; renaming one means restored fragments whose arguments
     * were saved under the old name lose that value.
     */
    companion object {
        //region builder
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"
        private const val ARG_POSITIVE_BUTTON = "positive_button"
        private const val ARG_NEUTRAL_BUTTON = "neutral_button"
        private const val ARG_NEGATIVE_BUTTON = "negative_button"
        private const val ARG_ITEMS = "items"
        private const val ARG_CHECKED_ITEMS = "checked_items"
        private const val ARG_CHECKED_ITEM = "checked_item"
        private const val ARG_TAGS = "tags"
        private const val ARG_CANCELABLE = "_cancelable"
        private const val ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_on_touch_outside"
        private const val ARG_AUTO_DISMISS_ON_SINGLE_CHOICE = "auto_dismiss_on_single_choice"
        private const val ARG_TEXT_INPUT = "text_input"
        private const val ARG_TEXT_INPUT_HINT = "text_input_hint"
        private const val ARG_TEXT_INPUT_TYPE = "text_input_type"
        private const val ARG_PROGRESS = "progress"
        private const val ARG_CHECKBOX = "checkbox"
        private const val ARG_CHECKBOX_TEXT = "checkbox_text"
        private const val ARG_CHECKBOX_CHECKED = "checkbox_checked"
        private const val ARG_BOTTOM_SHEET = "bottom_sheet"

        /**
         * JvmStatic lets Java callers write AlertDialogFragment.builder() without going through
         * Companion.
         */
        @JvmStatic
        fun builder(): Builder {
            return Builder()
        }

        //endregion
    }
}
