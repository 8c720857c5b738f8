package com.zendelix.showcase.community.login

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.viewmodel.MainActivityViewModel

/**
 * A fragment without a view that logs the user out and tells the nearest parent implementing
 * [Listener]. Its presence in the parent's fragment manager marks a running logout.
 */
open class HeadlessLogoutFragment : Fragment() {

    interface Listener {
        fun onLogoutResult(fragment: HeadlessLogoutFragment, logoutResult: LogoutResult?)
    }

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    private var started = false
    private var pendingResult: LogoutResult? = null
    private var hasResult = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        BaseFragment.bindFields(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        retainInstance = true
        if (started) return
        started = true
        // the app's logout: it also drops the user's synced data, which tells the user data to reload
        ViewModelProvider(requireActivity())[MainActivityViewModel::class.java].logout(object : ResultListener<LogoutResult?> {
            override fun onResult(result: LogoutResult?) {
                pendingResult = result
                hasResult = true
                deliver()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        deliver()
    }

    private fun deliver() {
        if (hasResult && isResumed) {
            hasResult = false
            deliverResult(pendingResult)
        }
    }

    protected open fun deliverResult(result: LogoutResult?) {
        listener?.onLogoutResult(this, result)
    }

    companion object {
        @JvmStatic
        fun newInstance() = HeadlessLogoutFragment()
    }
}
