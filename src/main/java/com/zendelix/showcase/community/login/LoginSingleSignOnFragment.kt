/*
 * Shows the sign-in choices (email, Facebook, Google, Apple, registration and a ViewRanger account
 * merge) and forwards every button tap to a Listener instead of performing the action itself.
 * newInstance stores an optional merge Intent and merge token in the arguments. onCreateView reads
 * them back to decide whether the merge button appears. The register button is hidden when the
 * dms__enabled resource is true.
 */
package com.zendelix.showcase.community.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.AppAnalytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment

class LoginSingleSignOnFragment : BaseFragment() {

    companion object {

        /**
         * Bundle keys shared by newInstance, which writes them, and onCreateView, which reads them
         * back.
         */
        private const val ARG_LOGIN_MERGE_VIEW_RANGER_ACCOUNT_INTENT = "login_merge_viewranger_account_intent"

        private const val ARG_VIEW_RANGER_MERGE_TOKEN = "viewranger_merge_token"

        @JvmStatic
        fun newInstance(viewrangerIntent: Intent? = null,
                        viewrangerMergeToken: String? = null): LoginSingleSignOnFragment {
            // Null values are stored as they are, so a missing intent or token reads back as null
            // in onCreateView.
            val args = Bundle().apply {
                putParcelable(ARG_LOGIN_MERGE_VIEW_RANGER_ACCOUNT_INTENT, viewrangerIntent)
                putString(ARG_VIEW_RANGER_MERGE_TOKEN, viewrangerMergeToken)
            }
            return LoginSingleSignOnFragment().apply {
                arguments = args
            }
        }

    }

    /**
     * Implemented by the host to carry out each action; every button here only calls one of these
     * methods.
     */
    interface Listener {

        fun onRegisterClicked(fragment: LoginSingleSignOnFragment)

        fun onLoginWithEmailClicked(fragment: LoginSingleSignOnFragment)

        fun onLoginWithProviderClicked(fragment: LoginSingleSignOnFragment, provider: SingleSignOnProvider)

        fun onViewrangerMergeClicked(fragment: LoginSingleSignOnFragment, intent: Intent)

    }

    /**
     * While this stays null, button taps are silently ignored through the safe calls below.
     */
    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutHolder.inflate(R.layout.fragment_login_single_sign_on, inflater, container).apply {

            // findView may return null, so a layout without a given button simply gets no click
            // listener for it.
            findView<Button>(R.id.button_login_with_email)?.let { loginWithEmailButton ->
                loginWithEmailButton.setOnClickListener {
                    listener?.onLoginWithEmailClicked(this@LoginSingleSignOnFragment)
                }
            }

            findView<Button>(R.id.button_login_with_facebook)?.let { loginWithFacebookButton ->
                loginWithFacebookButton.setOnClickListener {
                    listener?.onLoginWithProviderClicked(this@LoginSingleSignOnFragment, SingleSignOnProvider.FACEBOOK)
                }
            }

            findView<Button>(R.id.button_login_with_google)?.let { loginWithGoogleButton ->
                loginWithGoogleButton.setOnClickListener {
                    listener?.onLoginWithProviderClicked(this@LoginSingleSignOnFragment, SingleSignOnProvider.GOOGLE)
                }
            }

            findView<Button>(R.id.button_login_with_apple)?.let { loginWithAppleButton ->
                loginWithAppleButton.setOnClickListener {
                    listener?.onLoginWithProviderClicked(this@LoginSingleSignOnFragment, SingleSignOnProvider.APPLE)
                }
            }

            findView<Button>(R.id.button_register)?.let { registerButton ->
                registerButton.setOnClickListener {
                    listener?.onRegisterClicked(this@LoginSingleSignOnFragment)
                }
                // Hide if DMS is enabled
                val dmsEnabled = resources.getBoolean(R.bool.dms__enabled)
                if (dmsEnabled) {
                    registerButton.visibility = View.GONE
                }
            }

            // Falls back to IntentFactory.createViewrangerIntent when the arguments hold no
            // intent.
            val vrIntent = arguments?.getParcelable<Intent>(ARG_LOGIN_MERGE_VIEW_RANGER_ACCOUNT_INTENT) ?: IntentFactory.createViewrangerIntent(requireContext())
            val mergeToken = arguments?.getString(ARG_VIEW_RANGER_MERGE_TOKEN)

            // Example: an intent present with a null token makes the button visible; a non-null
            // token, or no intent at all, hides it.
            findView<Button>(R.id.button_vr_activate)?.let { activateButton ->
                activateButton.visibility = if (vrIntent != null && mergeToken == null) View.VISIBLE else View.GONE
                activateButton.setOnClickListener {
                    // Checked again inside the click, so the listener receives a non-null Intent
                    // and the analytics event is logged only when one exists.
                    vrIntent?.let {
                        AppAnalytics.viewrangerAccountMerge("activate_with_profile_clicked")
                        listener?.onViewrangerMergeClicked(this@LoginSingleSignOnFragment, vrIntent)
                    }
                }
            }

        }.containerView
    }

}
