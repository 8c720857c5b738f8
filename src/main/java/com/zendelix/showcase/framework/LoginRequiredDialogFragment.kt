package com.zendelix.showcase.framework

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

/** Told after a planned tour was saved while logged out: the tour stays on the device until the user logs in. */
class LoginRequiredDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_login_required_title)
            .setMessage(R.string.dialog_login_required_message)
            .setPositiveButton(R.string.ok, null)
            .create()

    companion object {
        @JvmStatic
        fun newInstance() = LoginRequiredDialogFragment()
    }
}
