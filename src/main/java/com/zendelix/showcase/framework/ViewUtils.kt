package com.zendelix.showcase.framework

import android.view.View
import com.google.android.material.appbar.AppBarLayout

object ViewUtils {

    /** Sets the AppBarLayout scroll flags of a child of an app bar; other views are left alone. */
    @JvmStatic
    fun setScrollFlags(view: View, flags: Int) {
        val params = view.layoutParams as? AppBarLayout.LayoutParams ?: return
        params.scrollFlags = flags
        view.layoutParams = params
    }
}
