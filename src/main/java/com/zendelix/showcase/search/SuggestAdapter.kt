/*
 * Shows search suggestions in a paged RecyclerView list, each row with an icon, a title and an
 * optional subtitle, and sends taps on a row to the listener method that matches the suggestion's
 * concrete kind. setSuggestions replaces the suggestions and an Int-to-header map together. The
 * map is passed by reference to any header decoration created later, so that decoration sees each
 * later replacement. Binding reuses one visitor, which is pointed at the current view holder
 * before the suggestion dispatches to its matching handle method.
 */
package com.zendelix.showcase.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.format.PlaceholderFormatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.ISuggestionAction
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.adapter.HeaderViewItemDecoration
import com.zendelix.showcase.framework.adapter.PagingRecyclerViewAdapter
import com.zendelix.showcase.framework.util.LocationConverter

class SuggestAdapter(fragment: BaseFragment) :
    PagingRecyclerViewAdapter<Suggestion>(fragment) {

    /**
     * The same instance is handed to HeaderViewItemDecoration, so it is only ever cleared and
     * refilled in place, never reassigned; a new map here would leave an existing decoration
     * drawing stale headers.
     */
    private val preparedHeaders = HashMap<Int, String>()
    private val bindingAction: BindingAction
    private var itemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onCoordinateSuggestionClick(coordinateSuggestion: CoordinateSuggestion)
        fun onLocationSuggestionClick(locationSuggestion: LocationSuggestion)
        fun onOoiSuggestionClick(ooiSuggestion: OoiSuggestion)
        fun onSearchSuggestionClick(searchSuggestion: SearchSuggestion)
    }

    init {
        bindingAction = BindingAction(fragment.requireContext())
        // Starts the adapter with no items and no headers.
        clearSuggestions()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    fun clearSuggestions() {
        preparedHeaders.clear()
        clearItems()
    }

    /**
     * The caller's entries are copied with putAll, so later changes to the passed map do not reach
     * the adapter; items are added last, after the headers are in place.
     */
    fun setSuggestions(suggestions: List<Suggestion>, preparedHeaders: Map<Int, String>) {
        clearItems()
        this.preparedHeaders.clear()
        this.preparedHeaders.putAll(preparedHeaders)

        addItems(suggestions)
    }

    /**
     * The decoration gets the live map, so it follows every later setSuggestions or
     * clearSuggestions call without being recreated.
     */
    fun createSuggestionsHeaderItemDecoration(context: Context): HeaderViewItemDecoration {
        return HeaderViewItemDecoration(context, preparedHeaders)
    }

    override fun newViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_suggest,
            parent,
            false
        )

        return SuggestItemViewHolder(view)
    }

    override fun bindData(data: Suggestion, viewHolder: RecyclerView.ViewHolder) {
        // Holders of any other class are left unbound.
        if (viewHolder !is SuggestItemViewHolder) {
            return
        }

        // The shared BindingAction writes into whichever holder was set last, so it must be
        // pointed at this holder before apply dispatches to a handle method.
        bindingAction.setViewHolder(viewHolder)
        data.apply(bindingAction)

        // A fresh listener is set on each bind so it captures this row's current data rather than
        // whatever the recycled view showed before.
        viewHolder.itemView.setOnClickListener {
            // The listener is read at click time, not bind time, so one registered after binding
            // still receives taps; with none registered a tap does nothing.
            if (itemClickListener != null) {
                data.apply(object:ISuggestionAction {
                    override fun handle(suggestion: SearchSuggestion) {
                        itemClickListener?.onSearchSuggestionClick(suggestion)
                    }

                    override fun handle(suggestion: CoordinateSuggestion) {
                        itemClickListener?.onCoordinateSuggestionClick(suggestion)
                    }

                    override fun handle(suggestion: LocationSuggestion) {
                        itemClickListener?.onLocationSuggestionClick(suggestion)
                    }

                    override fun handle(suggestion: OoiSuggestion) {
                        itemClickListener?.onOoiSuggestionClick(suggestion)
                    }
                })
            }
        }
    }

    /**
     * Every row reports view type 0, so newViewHolder always inflates the same layout.
     */
    override fun getItemType(data: Suggestion): Int {
        return 0
    }

    private class BindingAction(private val mContext: Context) :
        ISuggestionAction {
        private var viewHolder: SuggestItemViewHolder? = null
        fun setViewHolder(viewHolder: SuggestItemViewHolder) {
            this.viewHolder = viewHolder
        }

        /**
         * LOCATION and COORDINATE share one icon, and any type not listed falls through to the
         * point-of-interest icon.
         */
        @DrawableRes
        private fun getIconResId(suggestion: Suggestion): Int {
            when (suggestion.type) {
                Suggestion.Type.SEARCH -> return R.drawable.ic_menu_search_32dp
                Suggestion.Type.LOCATION -> return R.drawable.ic_suggest_location
                Suggestion.Type.COORDINATE -> return R.drawable.ic_suggest_location
                Suggestion.Type.SKIRESORT -> return R.drawable.ic_suggest_skiresort
                Suggestion.Type.LODGING -> return R.drawable.ic_suggest_lodging
                Suggestion.Type.REGION -> return R.drawable.ic_suggest_region
                Suggestion.Type.HUT -> return R.drawable.ic_suggest_hut
                else -> {}
            }
            return R.drawable.ic_suggest_poi
        }

        /**
         * The subtitle is made visible again because a recycled holder may still have it hidden
         * from an earlier search suggestion. The location and OOI handlers below do the same.
         */
        override fun handle(coordinateSuggestion: CoordinateSuggestion) {
            viewHolder?.getImageViewIcon()?.setImageResource(getIconResId(coordinateSuggestion))
            viewHolder?.getTextViewTitle()?.text = coordinateSuggestion.getTitle()
            viewHolder?.getTextViewSubTitle()?.text = coordinateSuggestion.getSubtitle()
            viewHolder?.getTextViewSubTitle()?.visibility = View.VISIBLE
        }

        override fun handle(locationSuggestion: LocationSuggestion) {
            viewHolder?.getImageViewIcon()?.setImageResource(getIconResId(locationSuggestion))
            viewHolder?.getTextViewTitle()?.text = locationSuggestion.getTitle()
            viewHolder?.getTextViewSubTitle()?.text = locationSuggestion.getSubtitle()
            viewHolder?.getTextViewSubTitle()?.visibility = View.VISIBLE
        }

        override fun handle(ooiSuggestion: OoiSuggestion) {
            viewHolder?.getImageViewIcon()?.setImageResource(getIconResId(ooiSuggestion))
            viewHolder?.getTextViewTitle()?.text = ooiSuggestion.getTitle()
            viewHolder?.getTextViewSubTitle()?.text = ooiSuggestion.getSubtitle()
            viewHolder?.getTextViewSubTitle()?.visibility = View.VISIBLE
        }

        /**
         * The title is built from a string resource with the converted suggestion title as its
         * value. No subtitle text is set, because the subtitle is hidden.
         */
        override fun handle(searchSuggestion: SearchSuggestion) {
            viewHolder?.getImageViewIcon()?.setImageResource(getIconResId(searchSuggestion))
            TextViewUtils.setText(
                viewHolder?.getTextViewTitle(),
                PlaceholderFormatter.from(mContext, R.string.full_text_search_with_value)
                    .valueParam(LocationConverter.convert(searchSuggestion.getTitle()))
                    .format()
            )
            viewHolder?.getTextViewSubTitle()?.visibility = View.GONE
        }
    }

    /**
     * The three child views are looked up once, when the holder is created, so rebinding a
     * recycled row needs no further findViewById calls.
     */
    private class SuggestItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageViewIcon: ImageView
        private val textViewTitle: TextView
        private val textViewSubTitle: TextView
        fun getImageViewIcon(): ImageView {
            return imageViewIcon
        }

        fun getTextViewTitle(): TextView {
            return textViewTitle
        }

        fun getTextViewSubTitle(): TextView {
            return textViewSubTitle
        }

        init {
            imageViewIcon = itemView.findViewById<ImageView>(R.id.icon)
            textViewTitle = itemView.findViewById<TextView>(R.id.title)
            textViewSubTitle = itemView.findViewById<TextView>(R.id.subtitle)
        }
    }
}
