/*
 * Edits a single task or inspection attached to a related object, with separate new and edit
 * modes. The newInstance overloads pack the related object's id, title and type plus a seed bundle
 * under "initial_args". onCreate reads and validates those arguments and builds the date
 * formatter, so it must run before any data arrives. User edits from the text field, the date
 * picker and the done switch each go through viewModel.update, and onDataChanged writes the
 * resulting Task back into the same views.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import com.zendelix.showcase.framework.util.LocationConverter.toTextsBuilder
import android.text.Editable
import android.text.format.DateUtils
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import com.zendelix.formatter.DateFormatter
import com.zendelix.formatter.Formatter
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.viewmodel.EditTaskViewModel
import com.zendelix.showcase.framework.DelayedTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.DatePickerDialogFragment
import java.util.concurrent.TimeUnit

class EditTaskModuleFragment : EditOoiModuleFragment<Task, Task.Builder>(),
    DatePickerDialogFragment.OnSelectedDateChangedListener {

    /**
     * Filled from the arguments in onCreate; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var relatedOoiId: String
    private lateinit var relatedOoiTitle: String
    private lateinit var relatedOoiType: OoiType

    private lateinit var dateFormatter: DateFormatter

    /**
     * These stay null until onCreateView runs, and onDataChanged uses safe calls on them, so data
     * delivered without views changes nothing.
     */
    private var btnDateOfInspection: SelectionButton? = null
    private var switchDone: Switch? = null
    private var editText: EditText? = null

    companion object {
        /**
         * Read again in onCreateView to decide whether the date button or the done switch is
         * shown.
         */
        private const val ARG_IS_INSPECTION = "is_inspection"

        /**
         * A null id means a new item, so only the new_* title is stored and no "ooi_id" is set.
         * For example, id = null with isInspection = false gives the new_task title and isOpen =
         * true, with no dateOfInspection.
         */
        @JvmStatic
        fun newInstance(
            id: String? = null,
            isInspection: Boolean,
            relatedOoiId: String,
            relatedOoiType: OoiType,
            relatedOoiTitle: String
        ) = EditTaskModuleFragment()
            .apply {
                arguments = Bundle().apply {
                    if (id != null) {
                        putString("ooi_id", id)
                        putInt(
                            "module_title_id",
                            if (isInspection) R.string.edit_inspection else R.string.edit_task
                        )
                    } else {
                        putInt(
                            "module_title_id",
                            if (isInspection) R.string.new_inspection else R.string.new_task
                        )
                    }

                    putString(
                        "relatedOoiId",
                        relatedOoiId
                    )
                    putString(
                        "relatedOoiTitle",
                        relatedOoiTitle
                    )
                    putSerializable(
                        "relatedOoiType",
                        relatedOoiType
                    )

                    putBoolean(
                        ARG_IS_INSPECTION,
                        isInspection
                    )

                    putBundle(
                        "initial_args",
                        Bundle().apply {
                            // Only inspections are seeded with the current ISO-8601 timestamp as
                            // their date.
                            if (isInspection) {
                                putString(
                                    "dateOfInspection",
                                    TimestampUtils.iso8601Timestamp()
                                )
                            }

                            putString(
                                "relatedOoiId",
                                relatedOoiId
                            )
                            putString(
                                "relatedOoiTitle",
                                relatedOoiTitle
                            )
                            putSerializable(
                                "relatedOoiType",
                                relatedOoiType
                            )

                            // A task starts open and an inspection starts closed.
                            putBoolean(
                                "isOpen",
                                !isInspection
                            )
                        }
                    )
                }
            }

        /**
         * A snippet counts as an inspection only if it has a date and is closed. A snippet that
         * has a date but is still open reopens as a task, with the switch shown and the date
         * button hidden. A missing related title becomes an empty string.
         */
        @JvmStatic
        fun newInstance(task: TaskSnippet) = newInstance(
            task.id,
            task.dateOfInspection != null && !task.isOpen,
            task.`for`.id,
            task.`for`.type,
            task.`for`.title.orEmpty()
        )
    }

    /**
     * All four base-screen features are turned off for this screen.
     */
    override val addToRecentlyViewed: Boolean
        get() = false

    override val showDeleteButton: Boolean
        get() = false

    override val showEditTitle: Boolean
        get() = false

    override val showStaticMap: Boolean
        get() = false

    override fun customLayoutId(): Int {
        return R.layout.layout_edit_task
    }

    override fun editGeometry() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // One transition instance serves as both the shared-element enter and return transition,
        // with size and scale changes running together for 250 ms.
        TransitionSet()
            .setOrdering(TransitionSet.ORDERING_TOGETHER)
            // animate sizes
            .addTransition(ChangeBounds())
            // animate any scaling
            .addTransition(ChangeTransform())
            .setDuration(250)
            .also {
                sharedElementEnterTransition = it
                sharedElementReturnTransition = it
                // Only the scroll container fades in; the rest of the layout appears without a
                // fade.
                enterTransition = Fade().addTarget(R.id.scroll_container)
            }

        // onDataChanged and onSelectedDateChanged both use this formatter, so it has to be set
        // before either can run.
        dateFormatter = Formatter.create(requireContext()).dateFormatter

        // A missing key makes getString return null, and the elvis operator turns that into an
        // IllegalArgumentException. An empty string still passes this check.
        relatedOoiId = arguments?.getString("relatedOoiId")
            ?: throw IllegalArgumentException(
                "Must not be started without relatedOoiId argument"
            )
        relatedOoiTitle = arguments?.getString("relatedOoiTitle")
            ?: throw IllegalArgumentException(
                "Must not be started without relatedOoiTitle argument"
            )

        // The safe cast also yields null when the stored value is not an OoiType, so a value of
        // the wrong type fails the same way as a missing one.
        relatedOoiType = arguments?.getSerializable("relatedOoiType")
            as? OoiType
            ?: throw IllegalArgumentException(
                "Must not be started without relatedOoiType argument"
            )

        checkInitialArgs()
    }

    // The bundle stored under "initial_args" must carry a non-empty id, a title and a type
    private fun checkInitialArgs() {
        val initialArgs = arguments
            ?.getBundle(
                "initial_args"
            )
        // Unlike the outer check, the seed id must also be non-empty. The seed title only has to
        // be non-null, which lets the empty string from the snippet overload through.
        val relatedOoiId = initialArgs?.getString("relatedOoiId")
        val relatedOoiTitle =
            initialArgs?.getString("relatedOoiTitle")
        val relatedOoiType =
            initialArgs?.getSerializable("relatedOoiType")
                as? OoiType
        require(
            !relatedOoiId.isNullOrEmpty()
                    && relatedOoiTitle != null
                    && relatedOoiType != null
        ) {
            "Invalid InitialArgs provided"
        }
    }

    /**
     * The view model is scoped to this fragment instance.
     */
    override fun createViewModel() = ViewModelProvider(this).get(EditTaskViewModel::class.java)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The base fragment inflates the shared layout, which includes customLayoutId.
        val lh = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        btnRight?.visibility = View.GONE

        editText = lh.findView<EditText>(R.id.edit_text_task).also {
            // Every delayed text change writes the same string as both the long text and the
            // teaser. Other text fields are kept because the builder starts from the current
            // texts.
            registerEditText(it, object : DelayedTextWatcher() {
                override fun onTextChanged(editable: Editable) {
                    viewModel.update { currentData ->
                        texts(
                            currentData.texts.toTextsBuilder()
                                .longText(editable.toString())
                                .build()
                        )
                        teaserText(editable.toString())
                    }
                }
            })
        }

        btnDateOfInspection =
            lh.findView<SelectionButton>(R.id.btn_date_of_inspection)
        // The also block returns the button, so the visibility assignment below applies to it.
        // Null arguments hide the button.
        btnDateOfInspection?.also {
            it.setStartImage(R.drawable.ic_date_range_24dp)
            it.setOnClickListener {
                // The picker receives now, now minus 365 days, and now as its three millisecond
                // values.
                val dialog = DatePickerDialogFragment.newInstance(
                    System.currentTimeMillis(),
                    System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365),
                    System.currentTimeMillis()
                )

                // The chosen date comes back through onSelectedDateChanged, which this fragment
                // implements.
                showDialog(dialog, DatePickerDialogFragment::class.java.name)
            }
        }?.visibility =
            arguments?.run { if (getBoolean(ARG_IS_INSPECTION)) View.VISIBLE else View.GONE }
                ?: View.GONE

        switchDone = (lh.findView<Switch>(R.id.switch_task_done)).also {
            // A checked switch means done, so the stored open flag is the inverse of isChecked.
            registerCompoundButton(
                it,
                CompoundButton.OnCheckedChangeListener { _, isChecked ->
                    viewModel.update { isOpen(!isChecked) }
                }
            )
        }

        // This is the inverse of the date button rule: inspections show the date and hide the
        // switch, and tasks do the opposite.
        switchDone?.visibility =
            arguments?.run { if (getBoolean(ARG_IS_INSPECTION)) View.GONE else View.VISIBLE }
                ?: View.VISIBLE

        return lh.containerView
    }

    override fun onDataChanged(data: Task?) {
        // A null Task leaves every view at its previous value.
        data ?: return

        // The stored string is parsed and shown as a numeric date with the year. A null date sets
        // the subtext to null.
        btnDateOfInspection?.subText = data.dateOfInspection?.let {
            dateFormatter.fromFormattedString(it).formatWithFlags(
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE
            )
        }

        switchDone?.isChecked = !data.isOpen

        TextViewUtils.setText(editText, data.texts?.long)
    }

    /**
     * Picked milliseconds are stored as an ISO-8601 GMT string, which onDataChanged parses back
     * through fromFormattedString for display.
     */
    override fun onSelectedDateChanged(fragment: DatePickerDialogFragment, newDate: Long) {
        viewModel.update {
            dateOfInspection(dateFormatter.fromMillis(newDate).formatIso8601GMT())
        }
    }
}
