package com.zendelix.showcase.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.OoiAssessmentViewModel
import com.zendelix.showcase.viewmodel.OoiAssessmentViewModel.AssessmentData
import com.zendelix.showcase.viewmodel.SharedUserViewModel
import com.zendelix.showcase.content.PagerListFragmentEmptyViewConfiguration
import com.zendelix.showcase.content.comments.CommentsFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.SpeedDialFragment
import com.zendelix.showcase.framework.animation.Transitions
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.framework.views.RatingView

/**
 * Lists reviews, questions or tasks of one related OOI and offers adding a new entry of that kind.
 * Anyone not logged in is sent to login instead.
 */
class OoiCommentsAndTasksModuleFragment : ModuleFragment(), CommentsFragment.Listener, Transitions.SharedElementsHolder {

    /**
     * Selects the list query, module title, empty state and the add action.
     */
    enum class Type {
        REVIEWS, QUESTIONS, TASKS
    }

    private lateinit var viewModel: SharedUserViewModel
    private lateinit var ooiAssessmentViewModel: OoiAssessmentViewModel

    private var fabAdd: View? = null

    private lateinit var type: Type
    private lateinit var relatedOoiId: String
    private lateinit var relatedOoiType: OoiType
    private lateinit var relatedOoiTitle: String

    private var ratingView: RatingView? = null

    private var user: User? = null
    private var currentAssessment: AssessmentData? = null

    private var speedDialSelectionReceiver: SpeedDialFragment.SpeedDialSelectionReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads relatedOoiId, type and title only when an item is selected. Those fields are
        // assigned later in this method, but the receiver is registered only in onStart, so they
        // are set by then.
        speedDialSelectionReceiver = object : SpeedDialFragment.SpeedDialSelectionReceiver() {
            override fun onItemSelected(id: Int) {
                if (id == R.id.new_task) {
                    fragmentNavigator.navigateTo(
                        EditTaskModuleFragment.newInstance(
                            null,
                            isInspection = false,
                            relatedOoiId = relatedOoiId,
                            relatedOoiType = relatedOoiType,
                            relatedOoiTitle = relatedOoiTitle
                        ), null
                    )
                } else if (id == R.id.new_inspection) {
                    fragmentNavigator.navigateTo(
                        EditTaskModuleFragment.newInstance(
                            null,
                            isInspection = true,
                            relatedOoiId = relatedOoiId,
                            relatedOoiType = relatedOoiType,
                            relatedOoiTitle = relatedOoiTitle
                        ), null
                    )
                }
            }
        }

        viewModel = ViewModelProvider(this).get(SharedUserViewModel::class.java)
        ooiAssessmentViewModel = ViewModelProvider(this).get(OoiAssessmentViewModel::class.java)

        // All four arguments are written by newInstance. Starting this fragment any other way
        // throws here.
        relatedOoiId =
                arguments?.getString("relatedOoiId") ?: throw IllegalArgumentException("Must not be started without relatedOoiId argument")
        relatedOoiTitle =
                arguments?.getString("relatedOoiTitle") ?: throw IllegalArgumentException("Must not be started without relatedOoiTitle argument")
        relatedOoiType =
                arguments?.getSerializable("relatedOoiType") as? OoiType ?: throw IllegalArgumentException("Must not be started without relatedOoiType argument")
        type = arguments?.getSerializable("type") as? Type ?: throw IllegalArgumentException("Must not be started without type argument")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_ooi_comments_and_tasks_module, inflater, container)

        setupToolbar(layout.findView(R.id.toolbar))

        fabAdd = layout.findView(R.id.fab_add)
        // Hidden until the user LiveData first emits. It then becomes visible even for a null
        // user, and a click leads to login.
        fabAdd?.visibility = View.GONE
        fabAdd?.setOnClickListener {
            user?.also {
                when (type) {
                    Type.REVIEWS -> fragmentNavigator.navigateTo(
                            EditCommentModuleFragment.newInstance(
                                    id = null,
                                    type = EditCommentModuleFragment.Type.REVIEW,
                                    relatedOoiId = relatedOoiId,
                                    relatedOoiType = relatedOoiType,
                                    relatedOoiTitle = relatedOoiTitle
                            ), addToRecentlyViewed = addToRecentlyViewed
                    )

                    Type.QUESTIONS -> fragmentNavigator.navigateTo(
                            EditCommentModuleFragment.newInstance(
                                    id = null,
                                    type = EditCommentModuleFragment.Type.QUESTION,
                                    relatedOoiId = relatedOoiId,
                                    relatedOoiType = relatedOoiType,
                                    relatedOoiTitle = relatedOoiTitle
                            ), addToRecentlyViewed = addToRecentlyViewed
                    )

                    // Tasks open a speed dial instead of an editor. The chosen menu id comes back
                    // as a local broadcast to speedDialSelectionReceiver.
                    Type.TASKS -> fragmentNavigator.navigateTo(
                            SpeedDialFragment.newInstance(
                                    true,
                                    R.menu.new_task_menu,
                                    null,
                                    R.drawable.ic_clear_24dp,
                                    null,
                                    null
                            )
                    )
                }
            } ?: run {
                AppNavigationUtils.showLogin(this)
            }
        }

        val ratingLayout = layout.findView<View>(R.id.rating_layout)
        if (type == Type.REVIEWS) {
            ratingLayout?.visibility = View.VISIBLE

            // Kept INVISIBLE rather than GONE, so the layout keeps its space until the rating
            // appears.
            ratingView = layout.findView<RatingView>(R.id.rating_view)?.also { rating ->
                rating.visibility = View.INVISIBLE//Shown once the assessment has been loaded
            }

            ratingView?.setOnRatingChangedListener(object : RatingView.OnRatingChangedListener {
                override fun onRatingChanged(rating: Double) {
                    // Taps are ignored until the assessment has loaded. Inside apply, id is the
                    // AssessmentData id, so an existing review is edited with the tapped value
                    // passed as newRating.
                    currentAssessment?.apply {
                        user?.also {
                            fragmentNavigator.navigateTo(
                                    EditCommentModuleFragment.newInstance(
                                            id = id,
                                            type = EditCommentModuleFragment.Type.REVIEW,
                                            relatedOoiId = relatedOoiId,
                                            relatedOoiType = relatedOoiType,
                                            relatedOoiTitle = relatedOoiTitle,
                                            newRating = rating
                                    ), addToRecentlyViewed = addToRecentlyViewed
                            )
                        } ?: run {
                            // Qualified this is needed because plain this inside apply is the
                            // AssessmentData.
                            AppNavigationUtils.showLogin(this@OoiCommentsAndTasksModuleFragment)
                        }

                        // Resets the stars to 0 after every tap, since the chosen value only
                        // travels with the navigation call.
                        ratingView?.applyRating(0.0, false)
                    }
                }
            })
        } else {
            ratingLayout?.visibility = View.GONE
        }

        // Skips adding the list when the container already holds a fragment, such as one restored
        // after recreation, so it is never added twice.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null && LocationConverter.canCommitTransaction(this)) {
            val context = requireContext()
            val emptyStateBuilder = createEmptyViewConfiguration(context = context, type = type)

            val query = relatedQueryTypeForType(type)

            val fragment = CommentsFragment.builder()
                    .setQuery(query)
                    .setEmptyViewConfiguration(emptyStateBuilder)
                    .build()
            childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit()
        }

        onViewAttached(layout.findView(R.id.fragment_container))

        return layout.containerView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.user.observe(viewLifecycleOwner, object : Observer<User> {
            override fun onChanged(newUser: User?) {
                user = newUser
                fabAdd?.visibility = View.VISIBLE
            }
        })

        if (type == Type.REVIEWS) {
            ooiAssessmentViewModel.loadAssessment(relatedOoiId).observe(viewLifecycleOwner, object : Observer<AssessmentData> {
                override fun onChanged(data: AssessmentData?) {
                    currentAssessment = data
                    // A null AssessmentData or a null assessment value is shown as 0.0.
                    val assessment = currentAssessment?.assessment ?: 0.0
                    ratingView?.applyRating(assessment, false)
                    ratingView?.visibility = View.VISIBLE

                    //User has already written a comment
                    if (currentAssessment?.id != null) {
                        // An assessment id means this user has already reviewed, so adding another
                        // review is not offered. A later user emission shows the button again.
                        fabAdd?.visibility = View.GONE
                    }
                }
            })
        }
    }

    /**
     * Builds the related-content query for the OOI, sorted by creation time.
     */
    private fun relatedQueryTypeForType(type: Type): RelatedQuery {
        val queryType = when (type) {
            Type.REVIEWS -> RelatedQuery.Type.REVIEWS
            Type.QUESTIONS -> RelatedQuery.Type.QUESTIONS
            Type.TASKS -> RelatedQuery.Type.TASKS
        }

        return RelatedQuery.builder()
                .id(relatedOoiId)
                .type(queryType)
                .sortBy(RelatedQuery.SortBy.CREATED_AT)
                .build()
    }

    override fun onStart() {
        super.onStart()
        speedDialSelectionReceiver?.also {
            // Registered in onStart and removed in onStop, so speed dial selections only arrive
            // while the fragment is started.
            LocalBroadcastManager.getInstance(requireContext())
                    .registerReceiver(it, SpeedDialFragment.SpeedDialSelectionReceiver.createIntentFilter())
        }
    }

    override fun onStop() {
        speedDialSelectionReceiver?.also {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
        }
        super.onStop()
    }

    /**
     * CommentsFragment.Listener
     */
    override fun onAuthorClick(commentsFragment: CommentsFragment, item: OoiDetailed, author: Author) {
        AppNavigationUtils.handleAuthorClick(this, author, item.id, commentsFragment.getSharedElements(item))
    }

    /**
     * CommentsFragment.Listener
     */
    override fun onImageClick(commentsFragment: CommentsFragment, item: OoiDetailed, index: Int) {
        AppNavigationUtils.handleImageClick(this, item, index, commentsFragment.getSharedElements(item))
    }

    override fun onAnswerClick(fragment: CommentsFragment, item: OoiDetailed) {
        AppNavigationUtils.handleItemClick(this, item)
    }

    override fun onEditClick(fragment: CommentsFragment, item: OoiDetailed) {
        AppNavigationUtils.handleAnswerCommentClick(this, item)
    }

    override fun onShowAnswersClick(fragment: CommentsFragment, item: OoiDetailed) {
        AppNavigationUtils.handleShowAnswersCommentClick(this, item)
    }

    override fun getSharedElements(vararg extras: Any): List<Pair<View, String>> {
        val sharedElements = mutableListOf<Pair<View, String>>()

        // Uses the rating view's parent as the only shared element. The list is empty when the
        // type is not REVIEWS, because ratingView stays null.
        ratingView?.parent?.let {
            if (it is View) {
                sharedElements.add(Pair.create(it, ViewCompat.getTransitionName(it)))
            }
        }
        return sharedElements
    }

    companion object {

        @JvmStatic
        fun newInstance(type: Type, ooiSnippet: OoiSnippet): OoiCommentsAndTasksModuleFragment {
            // Copies id, type and title from the snippet into the full variant.
            return newInstance(type, ooiSnippet.id, ooiSnippet.type, ooiSnippet.title)
        }

        @JvmStatic
        fun newInstance(type: Type, relatedOoiId: String, relatedOoiType: OoiType, relatedOoiTitle: String): OoiCommentsAndTasksModuleFragment {
            val arguments = Bundle().also {
                it.putSerializable("type", type)
                // Title resource picked per type by titleIdForType.
                it.putInt("module_title_id", titleIdForType(type))

                it.putString("relatedOoiId", relatedOoiId)
                it.putSerializable("relatedOoiType", relatedOoiType)
                it.putString("relatedOoiTitle", relatedOoiTitle)
            }

            return OoiCommentsAndTasksModuleFragment().also { it.arguments = arguments }
        }

        private fun titleIdForType(type: Type): Int = when (type) {
            Type.REVIEWS -> R.string.contribution_reviews
            Type.QUESTIONS -> R.string.contribution_questions
            Type.TASKS -> R.string.tasks_and_inspections
        }

        fun createEmptyViewConfiguration(context: Context, type: Type): PagerListFragmentEmptyViewConfiguration = when (type) {
            Type.REVIEWS -> PagerListFragmentEmptyViewConfiguration.builder()
                .setIcon(R.drawable.comments_empty)
                .setTitle(context.getString(R.string.comments_firstReviewTitle))
                .setText(context.getString(R.string.comments_firstReviewText))
                .build()
            Type.QUESTIONS -> PagerListFragmentEmptyViewConfiguration.builder()
                .setIcon(R.drawable.comments_empty)
                .setTitle(context.getString(R.string.contribution_firstQuestion_title))
                .setText(context.getString(R.string.contribution_firstQuestion_text))
                .build()
            // The tasks empty state has a title only, with no body text.
            Type.TASKS -> PagerListFragmentEmptyViewConfiguration.builder()
                .setIcon(R.drawable.tasks_empty)
                .setTitle(context.getString(R.string.task_no_content))
                .build()
        }
    }
}
