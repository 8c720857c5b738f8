/*
 * Shows a two-button dialog. The positive button opens the app's store listing, and the negative
 * one only closes the dialog. openStorePage first tries the market URI and falls back to the web
 * page of the same listing.
 */
package com.zendelix.showcase.framework

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

/** Asks a user who just rated something well to rate the app; yes opens the app's store page. */
class RateAppDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_rate_app_title)
            .setMessage(R.string.dialog_rate_app_message)
            .setPositiveButton(R.string.dialog_rate_app_positive) { _, _ -> openStorePage() }
            .setNegativeButton(R.string.dialog_rate_app_negative, null)
            .create()

    private fun openStorePage() {
        // The click may arrive after the fragment has been detached; with no context nothing is
        // opened.
        val context = context ?: return
        val packageName = context.packageName
        try {
            // If no activity handles the market scheme, ActivityNotFoundException is thrown and
            // the https page is opened instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = RateAppDialogFragment()
    }
}
