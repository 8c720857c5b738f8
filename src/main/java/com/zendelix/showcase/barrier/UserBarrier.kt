package com.zendelix.showcase.barrier

import androidx.lifecycle.Observer
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.SharedUserViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.extensions.isProPlusUser

/**
 * Barrier to catch often used use cases to access shared user values.
 */
object UserBarrier {

    //region BaseFragment

    /**
     * Observes the [SharedUserViewModel] and forwards the value to the callback
     * function.
     */
    @JvmStatic
    fun user(fragment: BaseFragment, callback: (User?) -> Unit) {
        // A detached fragment gets no observer, so the callback is never called, not even with
        // null.
        if (fragment.isDetached) {
            return
        }

        // The callback can run again for each later value while the view lifecycle owner is
        // active, not just once.
        SharedUserViewModel.user(fragment).observe(fragment.safeViewLifecycleOwner, Observer { user ->
            callback(user)
        })
    }

    /**
     * Observes the [SharedUserViewModel] and forwards a simple boolean that serves
     * as the logged-in-flag to the callback function.
     */
    @JvmStatic
    fun observeLoggedIn(fragment: BaseFragment, callback: Observer<Boolean>) {
        user(fragment) { user ->
            callback.onChanged(user != null)
        }
    }

    /**
     * Helper method that returns the given user, but only if it's a Pro user. Otherwise
     * a null value will be forwarded.
     */
    @JvmStatic
    fun proUser(fragment: BaseFragment, callback: (User?) -> Unit) {
        if (fragment.isDetached) {
            return
        }

        SharedUserViewModel.user(fragment).observe(fragment.safeViewLifecycleOwner, Observer { user ->
            callback(user?.run {
                // A null membership, or a check that yields null, is not equal to true, so that
                // user counts as not Pro. A logged-in user without Pro is forwarded as null, just
                // like a logged-out one.
                if (membership?.isProUser() == true) {
                    this
                } else {
                    null
                }
            })
        })
    }

    /**
     * Helper method that only returns the state if a user is a Pro user.
     */
    @JvmStatic
    fun observeProFlag(fragment: BaseFragment, callback: Observer<Boolean>) {
        // True only for a logged-in Pro user. False covers both logged-out and non-Pro users.
        proUser(fragment) { user ->
            callback.onChanged(user != null)
        }
    }

    /**
     * Helper method that returns the given user, but only if it's a ProPlus user. Otherwise
     * a null value will be forwarded.
     */
    @JvmStatic
    fun proPlusUser(fragment: BaseFragment, callback: (User?) -> Unit) {
        if (fragment.isDetached) {
            return
        }

        SharedUserViewModel.user(fragment).observe(fragment.safeViewLifecycleOwner, Observer { user ->
            callback(user?.run {
                // A null membership counts as not ProPlus, and a logged-in non-ProPlus user
                // arrives as null, the same as a logged-out one.
                if (membership?.isProPlusUser() == true) {
                    this
                } else {
                    null
                }
            })
        })
    }

    /**
     * Helper method that only returns the state if a user is a ProPlus user.
     */
    @JvmStatic
    fun isProPlus(fragment: BaseFragment, callback: (Boolean) -> Unit) {
        // True only for a logged-in ProPlus user. False covers both logged-out and non-ProPlus
        // users.
        proPlusUser(fragment) { user ->
            callback(user != null)
        }
    }

    //endregion

    //region BaseDialogFragment

    /**
     * Observes the [SharedUserViewModel] and forwards the value to the callback
     * function.
     */
    @JvmStatic
    fun user(fragment: BaseDialogFragment, callback: (User?) -> Unit) {
        // As in the BaseFragment variant, a detached dialog gets no observer and no callback.
        if (fragment.isDetached) {
            return
        }

        SharedUserViewModel.user(fragment).observe(fragment.safeViewLifecycleOwner, Observer { user ->
            callback(user)
        })
    }

    /**
     * Observes the [SharedUserViewModel] and forwards a simple boolean that serves
     * as the logged-in-flag to the callback function.
     */
    @JvmStatic
    fun observeLoggedIn(fragment: BaseDialogFragment, callback: Observer<Boolean>) {
        user(fragment) { user ->
            callback.onChanged(user != null)
        }
    }

    /**
     * Helper method that returns the given user, but only if it's a Pro user. Otherwise
     * a null value will be forwarded.
     */
    @JvmStatic
    fun proUser(fragment: BaseDialogFragment, callback: (User?) -> Unit) {
        if (fragment.isDetached) {
            return
        }

        SharedUserViewModel.user(fragment).observe(fragment.safeViewLifecycleOwner, Observer { user ->
            callback(user?.run {
                // Same rule as the BaseFragment variant: a missing membership or non-Pro user maps
                // to null.
                if (membership?.isProUser() == true) {
                    this
                } else {
                    null
                }
            })
        })
    }

    /**
     * Helper method that only returns the state if a user is a Pro user.
     */
    @JvmStatic
    fun observeProFlag(fragment: BaseDialogFragment, callback: Observer<Boolean>) {
        proUser(fragment) { user ->
            callback.onChanged(user != null)
        }
    }

    //endregion
}
