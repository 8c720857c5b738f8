/*
 * Shows a welcome bottom sheet whose button closes it. While the view is alive, the sheet observes
 * the shared user, and for a pro plus membership it swaps the content background and the closing
 * text. A user who is not pro plus leaves the layout's default content unchanged, and nothing
 * switches back once the pro plus look has been applied. newInstance only sets the start_expanded
 * flag, so the sheet takes no other arguments.
 */
package com.zendelix.showcase.community

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.SharedUserViewModel
import com.zendelix.showcase.framework.dialog.BaseBottomSheetDialogFragment
import com.zendelix.showcase.framework.extensions.isProPlusUser
import com.zendelix.showcase.framework.views.StandardButton

class ProWelcomeBottomSheetDialogFragment : BaseBottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pro_welcome, container, false)

        view.findViewById<StandardButton>(R.id.button_lets_go)
            .setOnClickListener { dismiss() }

        // Observing with the view's lifecycle owner stops updates once this view is destroyed, so
        // the captured view is not touched afterwards.
        SharedUserViewModel.user(this)
            .observe(
                safeViewLifecycleOwner,
                object : Observer<User?> {
                    override fun onChanged(user: User?) {
                        // A null user or null membership is treated the same as a membership that
                        // is not pro plus.
                        if (user != null && user.membership != null && user.membership.isProPlusUser()) {
                            view.findViewById<ConstraintLayout>(R.id.content_container)
                                .setBackgroundResource(R.drawable.pro_plus)
                            val tv = view.findViewById<TextView>(R.id.final_words)
                            tv.text =
                                getString(R.string.purchase_membership_finalWords_pro_plus)
                        }
                    }

                }
            )

        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(): ProWelcomeBottomSheetDialogFragment {
            // start_expanded is the only argument, so the same layout serves every caller.
            val bundle = Bundle().apply { putBoolean("start_expanded", true) }
            return ProWelcomeBottomSheetDialogFragment().apply { arguments = bundle }
        }
    }
}
