/*
 * Hosts the login flow as a module screen by placing a LoginFragment in its child container and
 * listening for login results and dialog dismissals. A successful login hides the soft keyboard.
 * It then either opens the "community" module or closes this fragment through fragmentNavigator.
 * Back presses finish the whole activity instead of returning to an earlier screen.
 */
package com.zendelix.showcase.community.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.util.LocationConverter
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import kotlin.jvm.JvmStatic

class ForceLoginModuleFragment : BaseFragment(),
    HeadlessLoginFragment.Listener,
    BaseDialogFragment.FragmentDismissListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutHolder.inflate(R.layout.fragment_force_login_module, inflater, container).apply {

            // The system restores child fragments after recreation, so the LoginFragment is added
            // only while the container is still empty; otherwise a second copy would be placed on
            // top of the restored one.
            if (childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
                if (LocationConverter.canCommitTransaction(this@ForceLoginModuleFragment)) {
                    childFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, LoginFragment.newInstance())
                        .commit()
                }
            }

        }.containerView
    }

    override fun onBackPressed(): Boolean {
        activity?.finish()
        return true
    }

    //region BaseDialogFragment.FragmentDismissListener
    override fun onDismiss(fragment: BaseDialogFragment?) {
        fragmentNavigator.closeFragment() // Close module
    }
    //endregion

    //region HeadlessLoginFragment.Listener
    override fun onLoginResult(fragment: HeadlessLoginFragment, loginResult: LoginResult?) {
        // A null result or a failed one does nothing, and the login screen stays showing.
        loginResult?.let {
            if (it.isSuccess) {
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(this@ForceLoginModuleFragment.view?.windowToken, 0)

                // Example: with community__enabled true and "community" not yet open, the
                // community module is opened; if that module is already open, or the flag is
                // false, this fragment is closed instead.
                if (resources.getBoolean(R.bool.community__enabled) && !fragmentNavigator.isModuleOpen("community")) {
                    fragmentNavigator.openModule("community")
                } else {
                    fragmentNavigator.closeFragment()
                }
            }
        }
    }
    //endregion

    companion object {

        @JvmStatic
        fun newInstance(): ForceLoginModuleFragment {
            return ForceLoginModuleFragment()
        }

    }

}
