/*
 * Shows a title, a short text and an HTML long text in a dialog, each view hidden when its text is
 * missing. The companion create functions pack the texts into arguments, from an object or a
 * discover page, and onCreateView reads them back.
 */
package com.zendelix.showcase.content

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.project.DiscoverPage
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

/**
 * The full description of an object or discover page, shown as a dialog.
 */
class DiscoverPageIntents : BaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog has no title bar of its own; the title is shown in the layout.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws if the dialog was made without arguments, so it must come from
        // one of the create functions.
        val view = inflater.inflate(R.layout.fragment_description, container, false)
        val args = requireArguments()
        TextViewUtils.setTextOrHide(view.findViewById<TextView>(R.id.description_title), args.getString(ARG_TITLE))
        TextViewUtils.setTextOrHide(view.findViewById<TextView>(R.id.description_short), args.getString(ARG_SHORT))
        TextViewUtils.setTextOrHide(
            view.findViewById<TextView>(R.id.description_long),
            args.getString(ARG_LONG)?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT) },
        )
        // Dismissing allowing state loss avoids an exception when the state has already been
        // saved.
        view.findViewById<View>(R.id.description_close).setOnClickListener { dismissAllowingStateLoss() }
        return view
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_SHORT = "short_text"
        private const val ARG_LONG = "long_text"

        /**
         * Null values are stored as null and later hide their views.
         */
        private fun create(title: String?, short: String?, long: String?) = DiscoverPageIntents().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_SHORT, short)
                putString(ARG_LONG, long)
            }
        }

        /** A knowledge page shows its long text only; other objects their short text above it. */
        @JvmStatic
        fun create(context: Context, ooi: OoiDetailed, isKnowledgePage: Boolean) =
            create(ooi.title, if (isKnowledgePage) null else ooi.texts?.short, ooi.texts?.long)

        /**
         * A discover page always passes its short text, unlike a knowledge page.
         */
        @JvmStatic
        fun create(page: DiscoverPage) = create(page.title, page.texts?.short, page.texts?.long)
    }
}
