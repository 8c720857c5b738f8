package com.zendelix.showcase.content.verbose

import android.os.Bundle
import com.zendelix.showcase.framework.util.LocationConverter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.RatingDetails
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.barrier.UserBarrier
import com.zendelix.showcase.mapdata.PagerData
import com.zendelix.showcase.content.comments.CommentsFragment
import com.zendelix.showcase.content.EmptyStateConfig
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.framework.views.PercentageView
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.modules.EditCommentModuleFragment
import com.zendelix.showcase.modules.OoiCommentsAndTasksModuleFragment
import java.io.Serializable
import java.text.DecimalFormat
import kotlin.math.roundToInt

/**
 * Shows a rating summary with a per-star breakdown, up to MAX_VISIBLE_ITEMS_COUNT reviews, and
 * buttons to see more reviews or write one.
 */
class RatingsPreviewFragment : BaseFragment(),
    CommentsFragment.DataListener,
    CommentsFragment.Listener {

    companion object {
        private const val ARG_RATING = "rating"
        private const val ARG_RATING_COUNT = "rating_count"
        private const val ARG_RATING_DETAILS = "rating_details"
        private const val TAG_COMMENTS_FRAGMENT = "comments_fragment"
        /**
         * Used both as the list's item limit and as the threshold for showing the further-reviews
         * button, so the two always agree.
         */
        private const val MAX_VISIBLE_ITEMS_COUNT = 2

        /**
         * Every argument is required. onCreate throws IllegalArgumentException if the id, title,
         * type or rating details are absent.
         */
        @JvmStatic
        fun newInstance(
            ooiId: String,
            ooiTitle: String,
            ooiType: OoiType,
            rating: Double,
            ratingCount: Int,
            ratingDetails: RatingDetails
        ): RatingsPreviewFragment {
            val args = Bundle()
            // These literal keys must match the keys read back in onCreate.
            args.putString("ooi_id", ooiId)
            args.putString("ooi_title", ooiTitle)
            args.putSerializable("ooi_type", ooiType as Serializable)
            args.putDouble(ARG_RATING, rating)
            args.putInt(ARG_RATING_COUNT, ratingCount)
            BundleUtils.put(args, ARG_RATING_DETAILS, ratingDetails)

            val fragment = RatingsPreviewFragment()
            fragment.setArguments(args)
            return fragment
        }
    }

    private lateinit var ooiId: String
    private lateinit var ooiTitle: String
    private lateinit var ooiType: OoiType
    private var rating: Double = 0.0
    private var ratingCount: Int = 0
    private lateinit var ratingDetails: RatingDetails

    private var textRating: TextView? = null
    private var ratingView: RatingView? = null
    private var textRatingCount: TextView? = null
    private var percentageViewFiveStar: PercentageView? = null
    private var percentageViewFourStar: PercentageView? = null
    private var percentageViewThreeStar: PercentageView? = null
    private var percentageViewTwoStar: PercentageView? = null
    private var percentageViewOneStar: PercentageView? = null

    private var buttonShowFurtherReviews: Button? = null
    private var buttonCreateReview: Button? = null

    /**
     * Reads the arguments written by newInstance and fails fast if a required one is missing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val argsBundle = arguments
            ?: throw IllegalArgumentException("Must not be started without arguments")
        ooiId = argsBundle.getString("ooi_id")
            ?: throw IllegalArgumentException("Must not be started without ooiId argument")
        ooiTitle = argsBundle.getString("ooi_title")
            ?: throw IllegalArgumentException("Must not be started without ooiTitle argument")
        // A value that is missing or is not an OoiType fails the cast and throws the same
        // exception.
        ooiType = argsBundle.getSerializable("ooi_type") as? OoiType
            ?: throw IllegalArgumentException("Must not be started without ooiType argument")
        // Rating and count fall back to zero when absent, and zero hides the rating summary.
        rating = argsBundle.getDouble(ARG_RATING, 0.0)
        ratingCount = argsBundle.getInt(ARG_RATING_COUNT, 0)
        ratingDetails = BundleUtils.getRatingDetails(argsBundle, ARG_RATING_DETAILS)
            ?: throw IllegalArgumentException("Must not be started without ratingDetails argument")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_ratings_preview, inflater, container)

        if (LocationConverter.canCommitTransaction(this)) {
            val optCommentsFragment = childFragmentManager.findFragmentByTag(TAG_COMMENTS_FRAGMENT)
            // On recreation the child restored by the fragment manager is found by its tag and
            // reused, so no second list is added.
            if (optCommentsFragment == null) {
                // The empty state invites the user to write the first review
                val emptyState = EmptyStateConfig.builder()
                    .setText(requireContext().getString(R.string.comments_firstReviewText))
                    .setShowButton(false)
                    .build()
                val commentsFragment = CommentsFragment.builder()
                    .query(RelatedQuery.builder().id(ooiId).type(RelatedQuery.Type.REVIEWS).sortBy(RelatedQuery.SortBy.CREATED_AT).build())
                    .emptyState(emptyState)
                    .showHeader(false)
                    .showFooter(false)
                    .maxItems(MAX_VISIBLE_ITEMS_COUNT)
                    .build()

                // commitNow adds the child before onCreateView returns, so a later tag lookup in
                // tryRefresh can find it.
                childFragmentManager
                    .beginTransaction()
                    .add(R.id.comments_fragment_container, commentsFragment, TAG_COMMENTS_FRAGMENT)
                    .commitNow()
            }
        }

        // Get views
        val ratingLayout = holder.findView<ViewGroup>(R.id.rating_layout)
        textRating = holder.findView(R.id.text_rating)
        ratingView = holder.findView(R.id.rating_view)
        textRatingCount = holder.findView(R.id.text_rating_count)
        percentageViewFiveStar = holder.findView(R.id.percentage_view_five_star)
        percentageViewFourStar = holder.findView(R.id.percentage_view_four_star)
        percentageViewThreeStar = holder.findView(R.id.percentage_view_three_star)
        percentageViewTwoStar = holder.findView(R.id.percentage_view_two_star)
        percentageViewOneStar = holder.findView(R.id.percentage_view_one_star)

        // Hides the summary when either value is zero or negative, which also covers the zero
        // defaults from missing arguments. It also keeps ratingCount positive for the percentage
        // divisions below.
        if (rating <= 0 || ratingCount <= 0) {
            ratingLayout.visibility = View.GONE
        } else {
            ratingLayout.visibility = View.VISIBLE
            ratingLayout.setOnClickListener {
                fragmentNavigator.navigateTo(
                    OoiCommentsAndTasksModuleFragment.newInstance(OoiCommentsAndTasksModuleFragment.Type.REVIEWS, ooiId, ooiType, ooiTitle),
                    null
                )
            }
            // Shows at most one decimal, so 4.56 becomes "4.6" and 4.0 becomes "4".
            textRating?.text = DecimalFormat("#.#").format(rating)
            ratingView?.setRating(rating)
            textRatingCount?.text = PlaceholderFormatter.empty(requireContext()).appendWithBraces(ratingCount.toString()).format()
            // Each bar is that star count as a share of ratingCount, rounded. For example, 3
            // five-star ratings out of 8 gives 37.5, shown as 38. The five rounded values need not
            // add up to 100.
            percentageViewFiveStar?.percentage = (ratingDetails.fiveStar / ratingCount.toDouble() * 100).roundToInt()
            percentageViewFourStar?.percentage = (ratingDetails.fourStar / ratingCount.toDouble() * 100).roundToInt()
            percentageViewThreeStar?.percentage = (ratingDetails.threeStar / ratingCount.toDouble() * 100).roundToInt()
            percentageViewTwoStar?.percentage = (ratingDetails.twoStar / ratingCount.toDouble() * 100).roundToInt()
            percentageViewOneStar?.percentage = (ratingDetails.oneStar / ratingCount.toDouble() * 100).roundToInt()
        }

        buttonShowFurtherReviews = holder.findView(R.id.button_show_further_reviews)
        // Stays hidden until onDataLoaded reports more reviews than the preview list shows.
        buttonShowFurtherReviews?.visibility = View.GONE
        buttonShowFurtherReviews?.setOnClickListener {
            fragmentNavigator.navigateTo(
                OoiCommentsAndTasksModuleFragment.newInstance(OoiCommentsAndTasksModuleFragment.Type.REVIEWS, ooiId, ooiType, ooiTitle),
                null
            )
        }

        buttonCreateReview = holder.findView(R.id.button_create_review)
        buttonCreateReview?.setOnClickListener {
            // The login state is checked on every click. Logged-out users get the login screen
            // instead of the review editor.
            UserBarrier.observeLoggedIn(this) { isLoggedIn ->
                if (isLoggedIn) {
                    fragmentNavigator.navigateTo(
                        EditCommentModuleFragment.newInstance(
                            null,
                            EditCommentModuleFragment.Type.REVIEW,
                            ooiId,
                            ooiType,
                            ooiTitle
                        ),
                        null
                    )
                } else {
                    AppNavigationUtils.showLogin(this)
                }
            }
        }

        return holder.containerView
    }

    override fun onAuthorClick(commentsFragment: CommentsFragment, item: OoiDetailed, author: Author) {
        AppNavigationUtils.handleAuthorClick(this, author, item.id, commentsFragment.getSharedElements(item))
    }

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

    /**
     * Called by the embedded CommentsFragment each time its data loads or reloads.
     */
    override fun onDataLoaded(fragment: CommentsFragment, pagerData: PagerData<OoiDetailed>?) {
        buttonShowFurtherReviews?.visibility =
            if ((pagerData?.pager?.totalCount ?: 0) > MAX_VISIBLE_ITEMS_COUNT) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * Refreshes the embedded comments fragment unless detached or the state is already saved
     */
    fun tryRefresh() {
        // Skips the refresh once the fragment is detached or its state has been saved, so no child
        // fragment work runs in those states.
        if (!isDetached && !isStateSaved) {
            (childFragmentManager.findFragmentByTag(TAG_COMMENTS_FRAGMENT) as? CommentsFragment)?.refresh()
        }
    }
}
