/*
 * Opens the community lost-password page in a web view module, with a title that falls back to a
 * string resource when none is given.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX

class LostPasswordModuleFragment: WebViewModuleFragment() {
    /**
     * Every requested URL is loaded again in this same view, and true is returned.
     */
    override fun shouldOverrideUrlLoading(url: String): Boolean {
        loadUrl(url)
        return true
    }

    companion object {
        @JvmStatic
        fun newInstance(oa: OAX, title: String? = null): LostPasswordModuleFragment {
            val fragment = LostPasswordModuleFragment()
            fragment.arguments = Bundle().apply {
                putString("url", oa.communityX().getLostPasswordUrl(false))
                putString("module_title", title ?: oa.context.getString(R.string.community_password_reset))
            }
            return fragment
        }
    }
}
