/*
 * Reuses the headless logout unchanged but delivers its result to a LogoutListener, found the same
 * way as the base class finds its Listener. Because deliverResult is overridden, the base Listener
 * is not called.
 */
package com.zendelix.showcase.community.login

import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.showcase.framework.BaseFragment

/** The headless logout for the settings screens, which listen through [LogoutListener]. */
class LogoutFragment : HeadlessLogoutFragment() {

    interface LogoutListener {
        fun onLogoutResult(fragment: LogoutFragment, result: LogoutResult?)
    }

    @BaseFragment.FragmentBinding
    private var logoutListener: LogoutListener? = null

    override fun deliverResult(result: LogoutResult?) {
        logoutListener?.onLogoutResult(this, result)
    }

    companion object {
        @JvmStatic
        fun newInstance() = LogoutFragment()
    }
}
