package com.zendelix.showcase.framework.dialog

import android.content.Context
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.zendelix.showcase.framework.BaseFragment

/** A bottom sheet with the bindings and dialog handling of [BaseDialogFragment]. */
open class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {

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
}
