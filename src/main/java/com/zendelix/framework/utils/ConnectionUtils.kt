package com.zendelix.framework.utils

import android.content.Context
import android.net.ConnectivityManager

object ConnectionUtils {

    /** Network timeout in milliseconds: longer on metered (mobile) networks. */
    @JvmStatic
    fun timeout(context: Context): Int {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return if (connectivity?.isActiveNetworkMetered != false) 30_000 else 15_000
    }
}
