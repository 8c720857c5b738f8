/*
 * Shows the log-in screen and runs every log-in route through startLogin. That method adds a
 * HeadlessLoginFragment under one tag, so only one request runs at a time. onLoginResult removes
 * that child and maps a failure to an error text. On success it optionally waits for the user data
 * sync before telling loginListener and closing. The e-mail form, the single sign-on child and its
 * activity results all lead to the same path.
 */
package com.zendelix.showcase.community.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AppAnalytics
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.livedata.UserRepositoryLiveData
import com.zendelix.showcase.modules.LostPasswordModuleFragment

/**
 * The log-in screen: the single sign-on choices, and the e-mail form behind "log in with e-mail".
 * The request runs in a [HeadlessLoginFragment]; its result goes on to a parent implementing
 * [HeadlessLoginFragment.Listener]. Shown as a dialog it closes itself after a successful log-in.
 */
class LoginFragment : BaseDialogFragment(), HeadlessLoginFragment.Listener, LoginSingleSignOnFragment.Listener {

    @BaseFragment.FragmentBinding
    private var loginListener: HeadlessLoginFragment.Listener? = null

    /**
     * Held only while the view exists, so every view access goes through a safe call and does
     * nothing after onDestroyView.
     */
    private var layout: LayoutHolder? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_login, inflater, container)
        layout = holder
        // The single sign-on child is added only once. After recreation the child fragment manager
        // restores it, and adding it again would duplicate it.
        if (childFragmentManager.findFragmentById(R.id.login_single_sign_on_container) == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.login_single_sign_on_container, LoginSingleSignOnFragment.newInstance(viewrangerMergeToken = arguments?.getString(ARG_CONNECT_TO_TARGET)))
                .commit()
        }
        holder.findView<Button>(R.id.button_login)?.setOnClickListener { login() }
        // Opens the lost-password page and then dismisses this screen if it is a dialog.
        holder.findView<Button>(R.id.button_lost_password)?.setOnClickListener {
            fragmentNavigator.navigateTo(LostPasswordModuleFragment.newInstance(OAX(requireContext())), null)
            close()
        }
        return holder.containerView
    }

    override fun onDestroyView() {
        layout = null
        super.onDestroyView()
    }

    private fun login() {
        // The username is trimmed but the password is kept exactly as typed.
        val username = layout?.findView<EditText>(R.id.login_username)?.text?.toString()?.trim().orEmpty()
        val password = layout?.findView<EditText>(R.id.login_password)?.text?.toString().orEmpty()
        if (username.isEmpty() || password.isEmpty()) {
            showError(R.string.login_error_empty)
            return
        }
        startLogin(HeadlessLoginFragment.newInstance(username, password))
    }

    private fun startLogin(fragment: HeadlessLoginFragment) {
        // While a log-in is running under the tag, further starts are ignored.
        if (childFragmentManager.findFragmentByTag(TAG_HEADLESS_LOGIN) != null) return
        showError(null)
        // The button stays disabled until onLoginResult enables it again.
        layout?.findView<Button>(R.id.button_login)?.isEnabled = false
        childFragmentManager.beginTransaction().add(fragment, TAG_HEADLESS_LOGIN).commit()
    }

    private fun showError(message: Int?) {
        layout?.findView<TextView>(R.id.login_error)?.apply {
            visibility = if (message == null) View.GONE else View.VISIBLE
            if (message != null) setText(message)
        }
    }

    override fun onLoginResult(fragment: HeadlessLoginFragment, loginResult: LoginResult?) {
        // Removing the child frees the tag, so a new log-in can start.
        childFragmentManager.beginTransaction().remove(fragment).commit()
        layout?.findView<Button>(R.id.button_login)?.isEnabled = true
        // A null result counts as a failure and gets the generic message.
        if (loginResult?.isSuccess != true) {
            showError(when (loginResult?.type) {
                LoginResult.Type.WRONG_USERNAME, LoginResult.Type.WRONG_PASSWORD -> R.string.login_error_wrong_credentials
                LoginResult.Type.NOT_ACTIVATED -> R.string.login_error_not_activated
                LoginResult.Type.NETWORK_ERROR -> R.string.login_error_network
                else -> R.string.login_error_failed
            })
            // Failures are forwarded too, but the screen stays open.
            loginListener?.onLoginResult(fragment, loginResult)
            return
        }
        AppAnalytics.userLogin()
        // The sync is waited for unless the argument is explicitly false. A missing argument
        // defaults to true.
        if (arguments?.getBoolean(ARG_WAIT_FOR_PROFILE_SYNC, true) != false) {
            UserRepositoryLiveData.getInstance(requireActivity().application).requestSyncDataUpdate {
                loginListener?.onLoginResult(fragment, loginResult)
                close()
            }
        } else {
            loginListener?.onLoginResult(fragment, loginResult)
            close()
        }
    }

    private fun close() {
        // Only a dialog dismisses itself. Allowing state loss lets this run from a callback after
        // the state was saved.
        if (showsDialog && isAdded) dismissAllowingStateLoss()
    }

    override fun onLoginWithEmailClicked(fragment: LoginSingleSignOnFragment) {
        // Swaps the single sign-on choices for the e-mail form.
        layout?.findView<View>(R.id.login_single_sign_on_container)?.visibility = View.GONE
        layout?.findView<View>(R.id.login_email_form)?.visibility = View.VISIBLE
    }

    override fun onLoginWithProviderClicked(fragment: LoginSingleSignOnFragment, provider: SingleSignOnProvider) {
        // For Google, a returned provider and token start the log-in at once. Other providers open
        // their sign-on page in a browser.
        if (provider == SingleSignOnProvider.GOOGLE) {
            SingleSignOnHelper.googleSignIn(this)?.let { (p, token) -> startLogin(HeadlessLoginFragment.newInstance(p, token)) }
        } else {
            openUrl(OAX(requireContext()).communityX().getDirectSingleSignOnUrl(false, provider))
        }
    }

    override fun onRegisterClicked(fragment: LoginSingleSignOnFragment) {
        openUrl(OAX(requireContext()).communityX().getRegistrationUrl(false, true, null))
    }

    override fun onViewrangerMergeClicked(fragment: LoginSingleSignOnFragment, intent: Intent) {
        startActivity(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // An activity result that carries a provider token starts the same headless log-in.
        SingleSignOnHelper.handleActivityResult(requireContext(), requestCode, resultCode, data)
            ?.let { (provider, token) -> startLogin(HeadlessLoginFragment.newInstance(provider, token)) }
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    companion object {
        private const val TAG_HEADLESS_LOGIN = "headless_login"
        private const val ARG_WAIT_FOR_PROFILE_SYNC = "wait_for_profile_sync"
        private const val ARG_CONNECT_TO_TARGET = "connect_to_target"

        @JvmStatic
        @JvmOverloads
        fun newInstance(waitForProfileSync: Boolean = true, connectToTarget: String? = null) = LoginFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_WAIT_FOR_PROFILE_SYNC, waitForProfileSync)
                putString(ARG_CONNECT_TO_TARGET, connectToTarget)
            }
        }
    }
}
