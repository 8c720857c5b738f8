package com.zendelix.showcase.framework.dialog

import android.content.Context
import android.content.DialogInterface
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import com.zendelix.showcase.framework.BaseFragment

/**
 * The base of the app's dialogs: binds the [BaseFragment.FragmentBinding] fields like
 * [BaseFragment], shows further dialogs as children and tells a bound
 * [FragmentDismissListener] when it is dismissed.
 */
open class BaseDialogFragment : DialogFragment() {

    interface FragmentDismissListener {
        fun onDismiss(fragment: BaseDialogFragment?)
    }

    @BaseFragment.FragmentBinding
    private var dismissListener: FragmentDismissListener? = null

    @BaseFragment.FragmentBinding
    private var boundNavigator: BaseFragment.FragmentNavigator? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        BaseFragment.bindFields(this)
    }

    /** The host's navigator; throws when no parent fragment or activity implements it. */
    val fragmentNavigator: BaseFragment.FragmentNavigator
        get() = checkNotNull(boundNavigator) { "No FragmentNavigator host for ${javaClass.name}" }

    val safeViewLifecycleOwner: LifecycleOwner
        get() = if (view != null) viewLifecycleOwner else this

    fun showDialog(dialog: DialogFragment, tag: String?) {
        if (!isStateSaved && isAdded) dialog.show(childFragmentManager, tag)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss(this)
    }

    override fun dismiss() {
        super.dismiss()
        // Shown inside a layout there is no dialog whose dismissal would tell the listener.
        if (!showsDialog) dismissListener?.onDismiss(this)
    }
}
