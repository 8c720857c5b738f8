/*
 * Shows the comments a related query finds as a paged list, with author, date, rating, text, first
 * image and action buttons on each row. onCreate reads the query back from the arguments as JSON
 * and starts a DetailedPagerLiveData, kept in a ViewModel so it outlives the fragment's views.
 * onCreateView observes that pager, hands its elements to the adapter, shows or hides the empty
 * state and then tells the DataListener. Binding the last row asks the pager for the next page
 * unless a maximum item count is set. Row taps go to the Listener, and a fragment is configured
 * only through the Builder's arguments.
 */
package com.zendelix.showcase.content.comments

import android.app.Application
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Author
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.content.EmptyStateBuilder
import com.zendelix.showcase.content.snippet.datasource.RelatedQueryDataSource
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.RatingView
import com.zendelix.showcase.livedata.DetailedPagerLiveData
import com.zendelix.showcase.mapdata.PagerData

/**
 * The comments (reviews, questions, tasks) a related query finds, page by page, each with its
 * author, date, rating, text, first image and the answer / edit / answers actions.
 */
class CommentsFragment : BaseFragment() {

    /**
     * Receives the taps on a row's author, image and action buttons; each call carries this
     * fragment and the comment the row shows.
     */
    interface Listener {
        fun onAuthorClick(commentsFragment: CommentsFragment, item: OoiDetailed, author: Author)
        fun onImageClick(commentsFragment: CommentsFragment, item: OoiDetailed, index: Int)
        fun onAnswerClick(fragment: CommentsFragment, item: OoiDetailed)
        fun onEditClick(fragment: CommentsFragment, item: OoiDetailed)
        fun onShowAnswersClick(fragment: CommentsFragment, item: OoiDetailed)
    }

    /**
     * Called on every emission of the pager, after the adapter and the empty state have been
     * updated; pagerData may be null.
     */
    interface DataListener {
        fun onDataLoaded(fragment: CommentsFragment, pagerData: PagerData<OoiDetailed>?)
    }

    /**
     * Holds the pager so that a recreated fragment keeps its loaded pages; onCleared stops it once
     * the ViewModel is discarded.
     */
    class CommentsViewModel(application: Application) : AndroidViewModel(application) {
        var comments: DetailedPagerLiveData? = null

        override fun onCleared() {
            comments?.stop()
        }
    }

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    @BaseFragment.FragmentBinding
    private var dataListener: DataListener? = null

    private lateinit var viewModel: CommentsViewModel
    /**
     * Created with the fragment, not with its view, so the items survive while the view is
     * destroyed and inflated again.
     */
    private val adapter = CommentsAdapter()
    private var recyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(CommentsViewModel::class.java)
        // Only the first onCreate for this ViewModel builds and starts the pager; after recreation
        // the existing pager and its pages are reused.
        if (viewModel.comments == null) {
            val query = ObjectQuery.read(requireArguments())
            viewModel.comments = DetailedPagerLiveData(requireActivity().application, PAGE_SIZE, RelatedQueryDataSource(query)).apply { start() }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_content_list, container, false)
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@CommentsFragment.adapter
            isNestedScrollingEnabled = false
        }
        val emptyView = view.findViewById<View>(R.id.empty_state)
        // Tied to the view's lifecycle, so each new view gets one observer and the old one is
        // removed with its view.
        viewModel.comments?.observe(viewLifecycleOwner) { data ->
            val maxItems = requireArguments().getInt(ARG_MAX_ITEMS, -1)
            val comments = data?.allElements.orEmpty()
            adapter.items = if (maxItems >= 0) comments.take(maxItems) else comments
            val emptyState = requireArguments().getParcelable<EmptyStateBuilder>(ARG_EMPTY_STATE)
            // The empty state needs a configured EmptyStateBuilder, an emitted pager value and no
            // comments at all; the check uses the uncapped list, so maxItems 0 with loaded
            // comments shows neither rows nor the empty state.
            if (emptyState != null && comments.isEmpty() && data != null) {
                emptyState.bind(emptyView) { fragmentNavigator.openModule(emptyState.buttonAction) }
                emptyView.visibility = View.VISIBLE
            } else {
                emptyView.visibility = View.GONE
            }
            dataListener?.onDataLoaded(this, data)
        }
        return view
    }

    /** Reloads the comments from the server. */
    fun refresh() {
        viewModel.comments?.forceRefresh()
    }

    /** The comment's image views that take part in a transition. */
    fun getSharedElements(item: OoiDetailed): List<Pair<View, String>> {
        // indexOfFirst gives -1 when the comment is not in the list. A row that is not laid out
        // has no view holder, and a row without an image has no transition name; both give an
        // empty list.
        val position = adapter.items.indexOfFirst { it.id == item.id }
        val image = recyclerView?.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<View>(R.id.comment_image)
        val name = image?.let { ViewCompat.getTransitionName(it) } ?: return emptyList()
        return listOf(Pair(image, name))
    }

    private inner class CommentsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Every assignment rebinds all rows, since notifyDataSetChanged carries no item-level
         * changes.
         */
        var items: List<OoiDetailed> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_comment, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val view = holder.itemView
            // Binding the last row requests the next page; this happens again on each rebind of
            // that row and is skipped whenever maxItems is set.
            if (position == items.size - 1 && requireArguments().getInt(ARG_MAX_ITEMS, -1) < 0) {
                viewModel.comments?.queryNextPage()
            }
            val formatter = Formatter.create(view.context)
            val author = item.meta?.author
            view.findViewById<TextView>(R.id.comment_author).apply {
                text = author?.name
                setOnClickListener { author?.let { listener?.onAuthorClick(this@CommentsFragment, item, it) } }
            }
            TextViewUtils.setTextOrHide(
                view.findViewById(R.id.comment_date),
                item.meta?.timestamp?.createdAt?.let { formatter.dateFormatter.fromFormattedString(it).formatWithFlags() },
            )
            // Only comments that are CommentSnippets with an assessment show a rating; the view is
            // hidden otherwise, so recycled rows don't keep an old rating.
            val assessment = (item as? CommentSnippet)?.assessment
            view.findViewById<RatingView>(R.id.comment_rating).apply {
                visibility = if (assessment != null) View.VISIBLE else View.GONE
                assessment?.let { setRating(it) }
            }
            // The long text wins over the short one; with neither, the text view is hidden.
            TextViewUtils.setTextOrHide(view.findViewById(R.id.comment_text), item.texts?.long ?: item.texts?.short)
            val image = item.images?.firstOrNull()
            view.findViewById<ImageView>(R.id.comment_image).apply {
                visibility = if (image != null) View.VISIBLE else View.GONE
                // The name "comment_image_" plus the image id is what getSharedElements returns;
                // it is cleared when there is no image, so a recycled view does not keep a stale
                // name.
                ViewCompat.setTransitionName(this, image?.let { "comment_image_" + it.id })
                image?.let { OAGlide.with(this@CommentsFragment).load(OAImage.builder(it.id).build()).into(this) }
                // Always index 0, because a row shows only the first image.
                setOnClickListener { listener?.onImageClick(this@CommentsFragment, item, 0) }
            }
            // Edit is offered only for content the repository reports as owned; answer and
            // show-answers are always wired.
            val owned = RepositoryManager.instance(view.context).utils().isOwnedContent(item)
            view.findViewById<View>(R.id.comment_answer).setOnClickListener { listener?.onAnswerClick(this@CommentsFragment, item) }
            view.findViewById<View>(R.id.comment_edit).apply {
                visibility = if (owned) View.VISIBLE else View.GONE
                setOnClickListener { listener?.onEditClick(this@CommentsFragment, item) }
            }
            view.findViewById<View>(R.id.comment_show_answers).setOnClickListener {
                listener?.onShowAnswersClick(this@CommentsFragment, item)
            }
            // Header and footer default to visible when the Builder did not set them.
            val showFooter = requireArguments().getBoolean(ARG_SHOW_FOOTER, true)
            view.findViewById<View>(R.id.comment_actions).visibility = if (showFooter) View.VISIBLE else View.GONE
            view.findViewById<View>(R.id.comment_header).visibility =
                if (requireArguments().getBoolean(ARG_SHOW_HEADER, true)) View.VISIBLE else View.GONE
        }
    }

    /** Puts the related query in and out of the arguments. */
    private object ObjectQuery {
        /**
         * Reads the JSON that Builder.query stored under ARG_QUERY, using the same shared mapper
         * that wrote it.
         */
        fun read(args: Bundle): RelatedQuery =
            com.zendelix.sdk.api.ObjectMappers.getSharedMapper().readValue(args.getString(ARG_QUERY), RelatedQuery::class.java)

        fun write(args: Bundle, query: RelatedQuery) =
            args.putString(ARG_QUERY, com.zendelix.sdk.api.ObjectMappers.getSharedMapper().writeValueAsString(query))
    }

    class Builder {
        private val args = Bundle()

        fun query(query: RelatedQuery) = apply { ObjectQuery.write(args, query) }
        fun emptyState(emptyState: EmptyStateBuilder?) = apply { args.putParcelable(ARG_EMPTY_STATE, emptyState) }
        fun showHeader(show: Boolean) = apply { args.putBoolean(ARG_SHOW_HEADER, show) }
        fun showFooter(show: Boolean) = apply { args.putBoolean(ARG_SHOW_FOOTER, show) }
        fun maxItems(maxItems: Int) = apply { args.putInt(ARG_MAX_ITEMS, maxItems) }
        /**
         * The bundle is copied, so later calls on this Builder do not change an already built
         * fragment.
         */
        fun build() = CommentsFragment().also { it.arguments = Bundle(args) }
    }

    companion object {
        /**
         * Number of comments the pager asks for per page.
         */
        private const val PAGE_SIZE = 10
        private const val ARG_QUERY = "related_query"
        private const val ARG_EMPTY_STATE = "empty_view_configuration"
        private const val ARG_SHOW_HEADER = "show_header"
        private const val ARG_SHOW_FOOTER = "show_footer"
        private const val ARG_MAX_ITEMS = "max_items"

        @JvmStatic
        fun builder() = Builder()
    }
}
