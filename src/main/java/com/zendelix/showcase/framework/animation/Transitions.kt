package com.zendelix.showcase.framework.animation

import android.content.Context
import android.transition.Slide
import android.transition.Transition
import android.view.View
import androidx.core.util.Pair

/** The fragment transitions and shared-element names the modules share. */
object Transitions {

    /** A view that hands out its views for a shared-element transition, each with its name. */
    interface SharedElementsHolder {
        fun getSharedElements(vararg extras: Any): List<Pair<View, String>>
    }

    /** A slide from the [gravity] edge, in the platform's short animation time. */
    @JvmStatic
    fun createTransition(context: Context?, gravity: Int): Transition = Slide(gravity).apply {
        if (context != null) duration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    }

    /** The transition name of the image [id]; the same [version] (e.g. a modification date) gives the same name. */
    @JvmStatic
    fun createTransitionName(version: String?, id: String?): String =
        if (version == null) "image_$id" else "image_${version}_$id"
}
