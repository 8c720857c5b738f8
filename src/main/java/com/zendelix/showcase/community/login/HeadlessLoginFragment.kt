/*
 * Runs a log-in request without a view and passes on the result. Each newInstance stores either
 * credentials or a provider name plus token. onCreate sends exactly one request per instance. The
 * callback stores the result and calls deliver, which hands it to the listener only while the
 * fragment is resumed. A result that arrives while paused waits for onResume.
 */
package com.zendelix.showcase.community.login

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.framework.BaseFragment

/**
 * A fragment without a view that logs in (e-mail and password, or a single sign-on token) and
 * tells the nearest parent implementing [Listener]. It is kept across configuration changes, so
 * the request outlives the screen that started it.
 */
class HeadlessLoginFragment : Fragment() {

    interface Listener {
        fun onLoginResult(fragment: HeadlessLoginFragment, loginResult: LoginResult?)
    }

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    /**
     * Ensures one instance sends at most one request.
     */
    private var started = false
    private var pendingResult: LoginResult? = null
    /**
     * Kept apart from pendingResult because a null result must also be delivered.
     */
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
        val args = requireArguments()
        val user = OAX(requireContext().applicationContext).communityX().user()
        // Provider arguments switch to single sign-on. newInstance stores the enum's name, and
        // valueOf turns it back into the enum.
        val provider = args.getString(ARG_PROVIDER)?.let { SingleSignOnProvider.valueOf(it) }
        val request = if (provider != null) user.singleSignOnLogin(provider, args.getString(ARG_TOKEN))
        else user.login(args.getString(ARG_USERNAME), args.getString(ARG_PASSWORD))
        request.async(object : ResultListener<LoginResult?> {
            override fun onResult(result: LoginResult?) {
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
        // Clearing the flag before calling out makes sure each result is handed over only once,
        // whether it comes through the callback or through onResume.
        if (hasResult && isResumed) {
            hasResult = false
            listener?.onLoginResult(this, pendingResult)
        }
    }

    companion object {
        private const val ARG_USERNAME = "username"
        private const val ARG_PASSWORD = "password"
        private const val ARG_PROVIDER = "provider"
        private const val ARG_TOKEN = "token"

        @JvmStatic
        fun newInstance(username: String, password: String) = HeadlessLoginFragment().apply {
            arguments = Bundle().apply { putString(ARG_USERNAME, username); putString(ARG_PASSWORD, password) }
        }

        @JvmStatic
        fun newInstance(provider: SingleSignOnProvider, token: String) = HeadlessLoginFragment().apply {
            arguments = Bundle().apply { putString(ARG_PROVIDER, provider.name); putString(ARG_TOKEN, token) }
        }
    }
}
