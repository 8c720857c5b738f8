package com.zendelix.showcase.framework.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.GlideRequests

/** A holder that inflates [layout] into [parent] and binds items of type [T]. */
abstract class ViewHolderBase<T>(
    @LayoutRes layout: Int,
    context: Context,
    protected val glide: GlideRequests,
    parent: ViewGroup,
) : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {

    /** Look-ups in the holder's view. */
    val viewFinder = LayoutHolder(itemView)

    val context: Context
        get() = itemView.context

    fun getString(@StringRes resId: Int): String = context.getString(resId)

    abstract fun bind(item: T)

    abstract fun bindSelection(item: T, selected: Boolean)
}
