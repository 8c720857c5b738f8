package com.zendelix.showcase.modules

import android.os.Bundle
import com.zendelix.showcase.framework.util.LocationConverter.toTextsBuilder
import android.text.Editable
import android.transition.ChangeBounds
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.formatter.DateFormatter
import com.zendelix.formatter.Formatter
import com.zendelix.framework.views.SelectionButton
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Comment
import com.zendelix.showcase.viewmodel.EditCommentViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.OoiAssessmentViewModel
import com.zendelix.showcase.framework.RateAppDialogFragment
import com.zendelix.showcase.framework.DelayedTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.framework.dialog.DatePickerDialogFragment
import com.zendelix.showcase.framework.views.RatingView
import java.util.concurrent.TimeUnit

class EditCommentModuleFragment : EditOoiModuleFragment<Comment, Comment.Builder>(), DatePickerDialogFragment.OnSelectedDateChangedListener {

    override fun createViewModel(): EditOoiViewModel<Comment, Comment.Builder> {
        return ViewModelProvider(this).get(EditCommentViewModel::class.java)
    }

    /**
     * Comments carry no editable geometry, so this is deliberately a no-op.
     */
    override fun editGeometry() {}
    override val alertDiscardTextId: Int
        get() = R.string.alert_discard_comment
    override val alertDeleteTextId: Int
        get() = R.string.alert_delete_text
    override val addToRecentlyViewed: Boolean
        get() = false

    enum class Type {
        REVIEW, QUESTION, ANSWER, IMAGES
    }

    private lateinit var type: Type
    private lateinit var relatedOoiId: String
    private lateinit var relatedOoiTitle: String
    private lateinit var relatedOoiType: OoiType
    private var relatedCommentLabel: Label? = null
    private var relatedCommentText: String? = null
    private lateinit var dateFormatter: DateFormatter

    // view group references
    private var ratingView: RatingView? = null
    private var editText: EditText? = null
    private var btnExperiencedAt: SelectionButton? = null

    // view models
    private lateinit var ooiAssessmentViewModel: OoiAssessmentViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same 250 ms set drives both the enter and the return shared-element animation.
        val transitionSet = TransitionSet()
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .addTransition(ChangeBounds())
                .addTransition(ChangeTransform())
                .setDuration(250)
        sharedElementEnterTransition = transitionSet
        sharedElementReturnTransition = transitionSet
        enterTransition = Fade().addTarget(R.id.scroll_container)
        // Each of these four arguments throws if absent, so the fragment must be created through
        // newInstance.
        relatedOoiId = arguments?.getString("relatedOoiId") ?: throw IllegalArgumentException("Must not be started without relatedOoiId argument")
        relatedOoiTitle = arguments?.getString("relatedOoiTitle") ?: throw IllegalArgumentException("Must not be started without relatedOoiTitle argument")
        relatedOoiType = arguments?.getSerializable("relatedOoiType") as? OoiType ?: throw IllegalArgumentException("Must not be started without relatedOoiType argument")
        type = arguments?.getSerializable(ARG_TYPE) as? Type ?: throw IllegalArgumentException("Must not be started without type argument")
        relatedCommentLabel = arguments?.getSerializable(ARG_RELATED_COMMENT_LABEL) as? Label
        relatedCommentText = arguments?.getString(ARG_RELATED_COMMENT_TEXT)

        checkInitialArgs()
        ooiAssessmentViewModel = ViewModelProvider(this).get(OoiAssessmentViewModel::class.java)

        dateFormatter = Formatter.create(requireContext()).dateFormatter
    }

    override val showEditTitle: Boolean
        get() = false

    override fun customLayoutId(): Int {
        return R.layout.layout_edit_comment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))
        btnRight?.visibility = View.GONE
        val layoutRating: View? = layout.findView(R.id.rating_layout)
        ratingView = layout.findView(R.id.rating_view)
        if (type == Type.REVIEW) {
            layoutRating?.visibility = View.VISIBLE
            // Only REVIEW instances store a real rating under this key. Every other type stores
            // 0.0.
            val initialAssessment = arguments?.getDouble("assessment", 0.0) ?: 0.0

            ratingView?.applyRating(initialAssessment, false)
            ratingView?.setOnRatingChangedListener(object : RatingView.OnRatingChangedListener {
                override fun onRatingChanged(value: Double) {
                    viewModel.update { assessment(value) }
                }
            })
        } else {
            layoutRating?.visibility = View.GONE
        }
        val questionText = arguments?.getString(ARG_RELATED_COMMENT_TEXT)
        val questionTextView = layout.findView<TextView?>(R.id.question_text)
        var wasHandled = false
        if (type == Type.ANSWER) {
            // The question text is shown only for a reply to a comment, and only when it is
            // non-blank. Every other case falls through to hiding the view below.
            if (questionText != null && !questionText.isBlank() && relatedOoiType == OoiType.COMMENT) {
                questionTextView?.visibility = View.VISIBLE
                questionTextView?.text = questionText
                wasHandled = true
            }
        }
        if (!wasHandled) {
            questionTextView?.visibility = View.GONE
        }

        // edit text
        val editTextLabel = layout.findView<TextView>(R.id.header_edit_text_comment)
        editText = layout.findView(R.id.edit_text_comment)
        if (type == Type.IMAGES) {
            editTextLabel?.visibility = View.GONE
            editText?.visibility = View.GONE
        } else {
            editTextLabel?.visibility = View.VISIBLE
            editTextLabel?.setText(when (type) {
                Type.REVIEW -> R.string.comment_optional
                Type.QUESTION -> R.string.question_edit_header
                // A reply to a question gets answer wording; a reply to any other comment gets
                // comment wording.
                Type.ANSWER -> if (relatedCommentLabel === Label.QUESTION) R.string.answer_edit_header else R.string.comment
                // This branch is never reached because IMAGES hides the field above. It exists
                // only because `when` must be exhaustive.
                Type.IMAGES -> 0
            })
            editText?.setHint(when (type) {
                Type.REVIEW -> R.string.comment_hint
                Type.QUESTION -> R.string.question_text_required
                Type.ANSWER -> if (relatedCommentLabel === Label.QUESTION) R.string.answer_text_required else R.string.comment_text_required
                Type.IMAGES -> 0
            })
            editText?.visibility = View.VISIBLE
            registerEditText(editText, object : DelayedTextWatcher() {
                override fun onTextChanged(editable: Editable) {
                    // Each keystroke writes the same text as both the long text and the teaser, so
                    // the two always match.
                    viewModel.update { currentData ->
                        texts(currentData.texts.toTextsBuilder().longText(editable.toString()).build())
                        teaserText(editable.toString())
                    }
                }
            })
        }

        // experiencedAt
        btnExperiencedAt = layout.findView(R.id.btn_experienced_at)
        val layoutAdditionalData = layout.findView<ViewGroup>(R.id.new_comment_details_layout)
        // The experienced-at date is offered only for reviews of tours. Other types never set it
        // from this screen.
        if (type == Type.REVIEW && relatedOoiType == OoiType.TOUR) {
            layoutAdditionalData.visibility = View.VISIBLE
            btnExperiencedAt?.setStartImage(R.drawable.ic_date_range_24dp)
            btnExperiencedAt?.setOnClickListener {
                val newInstance = DatePickerDialogFragment.newInstance(System.currentTimeMillis(), System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365), System.currentTimeMillis())
                showDialog(newInstance, DatePickerDialogFragment::class.java.name)
            }
        } else {
            layoutAdditionalData.visibility = View.GONE
        }
        setButtonLayoutTranslateBottomBehaviorEnabled(false)
        return layout.containerView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (type == Type.REVIEW) {
            ooiAssessmentViewModel.loadAssessment(relatedOoiId).observe(safeViewLifecycleOwner, Observer<OoiAssessmentViewModel.AssessmentData> { assessment ->
                if (checkUniqueAssessment(assessment)) {
                    // A rating loaded from the server wins. The rating passed in the arguments is
                    // only a fallback, and it is 0.0 when none was given.
                    val initialAssessment = arguments?.getDouble("assessment", 0.0) ?: 0.0
                    ratingView?.applyRating(
                            assessment.assessment ?: initialAssessment,
                            false)
                }
            })
        }
    }

    /**
     * If there already is an assessment with another id for this ooi, that one is opened instead
     */
    private fun checkUniqueAssessment(assessment: OoiAssessmentViewModel.AssessmentData): Boolean {
        // A null id means no review exists yet for the related item, so this module stays open.
        if (assessment.id != null) {
            // check if the comment already exists
            if (assessment.id != arguments?.getString("ooi_id")) {
                val initialAssessment = assessment.assessment ?: 0.0
                // This module is left first and the existing review is opened in its place, so a
                // related item never gets two reviews from this screen. Returning false keeps the
                // caller from applying the loaded rating to the module being left.
                navigateBack()
                fragmentNavigator.navigateTo(newInstance(assessment.id, Type.REVIEW, relatedOoiId, relatedOoiType, relatedOoiTitle, initialAssessment, null, null), null)
                return false
            }
        }
        return true
    }

    /**
     * If the data is labelled as a question but another type was requested, the module is reopened as a question
     */
    private fun checkType(comment: Comment): Boolean {
        // Only a mismatch toward QUESTION is corrected. A REVIEW or ANSWER label on data opened
        // with another type is left as it is.
        if (comment.labels.contains(Label.QUESTION)) {
            if (type !== Type.QUESTION) {
                navigateBack()
                fragmentNavigator.navigateTo(newInstance(arguments?.getString("ooi_id"), Type.QUESTION, relatedOoiId, relatedOoiType, relatedOoiTitle, null, null, null), null)
                return false
            }
        }
        return true
    }

    private fun checkInitialArgs() {
        val initialArgs = arguments?.getBundle("initial_args")

        // consistency check
        val relatedOoiId = initialArgs?.getString("relatedOoiId")
        val relatedOoiTitle = initialArgs?.getString("relatedOoiTitle")
        val relatedOoiType = initialArgs?.getSerializable("relatedOoiType") as? OoiType
        // Only the nested initial_args bundle is checked. An empty id fails, but an empty title
        // passes. newInstance always writes this bundle, so a fragment built any other way throws
        // in onCreate.
        if (relatedOoiId == null || relatedOoiId.isEmpty() || relatedOoiTitle == null || relatedOoiType == null) {
            throw IllegalArgumentException("Invalid InitialArgs provided")
        }
    }

    override fun onDataChanged(comment: Comment?) {
        comment ?: return

        // The id is saved only on the first delivery, when no id was passed in. checkType and
        // checkUniqueAssessment later read it back from the arguments to compare or reopen the
        // same comment.
        arguments?.let { args ->
            if (!args.containsKey("ooi_id")) args.putString("ooi_id", comment.id)
        }

        // The type check runs before any view is bound, so a module about to be replaced is never
        // filled with data.
        if (!checkType(comment)) {
            return
        }
        if (comment.experiencedAt != null) {
            btnExperiencedAt?.setSubText(dateFormatter.fromFormattedString(comment.experiencedAt).formatWithFlags(131092))
        } else {
            btnExperiencedAt?.setSubText(null)
        }
        ratingView?.applyRating(comment.assessment, false)
        val longText = comment.texts?.long
        TextViewUtils.setText(editText, longText)
    }

    override val showStaticMap: Boolean
        get() = false

    override fun onSelectedDateChanged(fragment: DatePickerDialogFragment, newDate: Long) {
        // The date is stored as a formatted string. onDataChanged parses it back with the same
        // formatter to show it.
        viewModel.update { experiencedAt(dateFormatter.fromMillis(newDate).formatIso8601GMT()) }
    }

    override fun closeAfterSave() {
        // A missing item counts as 0.0, so the app-rating prompt appears only after saving a
        // rating of 3 or more.
        val assessment = viewModel.getOoi().value?.assessment ?: 0.0
        // The dialog needs an attached fragment manager. Without one, the prompt is skipped and
        // closing still proceeds.
        if (assessment >= 3 && fragmentManager != null) {
            showDialog(RateAppDialogFragment.newInstance(), "javaClass")
        }
        super.closeAfterSave()
    }

    companion object {
        private const val ARG_TYPE = "type"
        private const val ARG_RELATED_COMMENT_LABEL = "related_comment_label"
        private const val ARG_RELATED_COMMENT_TEXT = "related_comment_text"

        @JvmStatic
        fun newInstance(type: Type, relatedOoiId: String, relatedOoiType: OoiType, relatedOoiTitle: String): EditCommentModuleFragment {
            return newInstance(null, type, relatedOoiId, relatedOoiType, relatedOoiTitle, null, null, null)
        }

        @JvmStatic
        fun newInstance(comment: CommentSnippet): EditCommentModuleFragment {
            // Any snippet without the QUESTION label opens as REVIEW; ANSWER is never chosen here.
            val type = if (comment.labels.contains(Label.QUESTION)) Type.QUESTION else Type.REVIEW
            val assessment: Double? = if (type == Type.REVIEW) comment.assessment else null
            val relatedOoi = comment.`for`
            // A missing title becomes an empty string, which checkInitialArgs accepts because it
            // only rejects a null title.
            return newInstance(comment.id, type, relatedOoi.id, relatedOoi.type, relatedOoi.title.orEmpty(), assessment, null, null)
        }

        @JvmStatic
        fun newInstance(id: String? = null, type: Type, relatedOoiId: String, relatedOoiType: OoiType, relatedOoiTitle: String, initialRating: Double? = null, relatedCommentLabel: Label? = null, relatedCommentText: String? = null): EditCommentModuleFragment {
            // Image comments can only be created, so an id is allowed only when it is null.
            if (type == Type.IMAGES && id != null) {
                throw IllegalArgumentException("Images (image-comments) can not be edited")
            }
            val fragment = EditCommentModuleFragment()
            val arguments = Bundle()

            // global
            arguments.putSerializable(ARG_TYPE, type)
            if (id != null) arguments.putString("ooi_id", id)
            arguments.putInt("module_title_id", titleIdForType(type))

            // related ooi
            arguments.putString("relatedOoiId", relatedOoiId)
            arguments.putString("relatedOoiTitle", relatedOoiTitle)
            arguments.putSerializable("relatedOoiType", relatedOoiType)

            // assessment
            arguments.putDouble("assessment", if (type == Type.REVIEW && initialRating != null) initialRating else 0.0)
            arguments.putSerializable(ARG_RELATED_COMMENT_LABEL, relatedCommentLabel)
            arguments.putString(ARG_RELATED_COMMENT_TEXT, relatedCommentText)

            // initial args
            val initialArgs = Bundle()
            initialArgs.putString("relatedOoiId", relatedOoiId)
            initialArgs.putString("relatedOoiTitle", relatedOoiTitle)
            initialArgs.putSerializable("relatedOoiType", relatedOoiType)
            val label = labelForType(type)
            // IMAGES has no label, so the key is omitted rather than stored as null.
            if (label != null) {
                initialArgs.putSerializable("label", label)
            }
            initialArgs.putDouble("assessment", if (type == Type.REVIEW && initialRating != null) initialRating else 0.0)
            arguments.putBundle("initial_args", initialArgs)
            fragment.arguments = arguments
            return fragment
        }

        private fun labelForType(type: Type): Label? {
            return when (type) {
                Type.REVIEW -> Label.REVIEW
                Type.QUESTION -> Label.QUESTION
                Type.ANSWER -> Label.ANSWER
                Type.IMAGES -> null
            }
        }

        private fun titleIdForType(type: Type): Int {
            return when (type) {
                Type.REVIEW -> R.string.contribution_review
                Type.QUESTION -> R.string.contribution_question
                Type.ANSWER -> R.string.answerOn
                Type.IMAGES -> R.string.contribution_photo
            }
        }
    }
}
