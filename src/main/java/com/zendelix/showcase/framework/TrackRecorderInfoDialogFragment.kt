/*
 * Shows a one-button message dialog with a fixed title and text. newInstance takes no arguments,
 * so every instance looks the same.
 */
package com.zendelix.showcase.framework

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

/** Told after a recorded track was saved: where to find it. */
class TrackRecorderInfoDialogFragment : BaseDialogFragment() {

    /**
     * The OK button has no listener, so a tap only closes the dialog.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_track_recorder_info_title)
            .setMessage(R.string.dialog_track_recorder_info_message)
            .setPositiveButton(R.string.ok, null)
            .create()

    companion object {
        @JvmStatic
        fun newInstance() = TrackRecorderInfoDialogFragment()
    }
}
