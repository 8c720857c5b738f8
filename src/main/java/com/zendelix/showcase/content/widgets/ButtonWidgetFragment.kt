package com.zendelix.showcase.content.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.project.PageWidgetButtonItem
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.WebViewModuleFragment

/**
 * Shows an optional title, HTML text and one button, all read from the arguments that newInstance
 * stores.
 */
class ButtonWidgetFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val holder = LayoutHolder
                .inflate(R.layout.fragment_button_widget, inflater, container)

        arguments?.run {
            // A null title leaves the title view in its layout's default visibility; only a
            // present title makes it visible.
            getString(KEY_HEADER_TITLE)?.also {
                (holder.findView(R.id.button_fragment_title) as TextView).apply {
                    text = it
                    visibility = View.VISIBLE
                }
            }
        }

        (holder.findView(R.id.button_fragment_text) as TextView).apply {
            TextViewUtils.setText(this, arguments?.getString(KEY_TEXT))
        }

        (holder.findView(R.id.button_fragment_button) as StandardButton).apply {
            val buttonText = arguments?.getString(KEY_BUTTON_TEXT)
            val buttonUrl = arguments?.getString(KEY_BUTTON_URL)
            text = buttonText
            setOnClickListener {
                // The URL is read when the view is created, and the click listener keeps it, so a
                // null URL is passed on unchanged.
                val intent = IntentFactory.createIntent(this@ButtonWidgetFragment.context, buttonUrl)
                if (intent != null) {
                    startActivity(intent)
                } else {
                    // No intent for this URL, navigate inside the app instead
                    fragmentNavigator.navigateTo(WebViewModuleFragment.webPage(buttonUrl, null), null)
                }
            }
        }

        return holder.containerView
    }

    companion object {

        /**
         * The keys must match between newInstance and onCreateView, or the value comes back null.
         */
        private const val KEY_HEADER_TITLE = "header_title"
        private const val KEY_TEXT = "text"
        private const val KEY_BUTTON_TEXT = "button_text"
        private const val KEY_BUTTON_URL = "button_url"

        @JvmStatic
        fun newInstance(pageWidgetButtonItem: PageWidgetButtonItem): ButtonWidgetFragment {
            val args = Bundle()

            args.putString(KEY_HEADER_TITLE, pageWidgetButtonItem.title)
            args.putString(KEY_TEXT, pageWidgetButtonItem.htmlText)
            args.putString(KEY_BUTTON_TEXT, pageWidgetButtonItem.buttonText)
            args.putString(KEY_BUTTON_URL, pageWidgetButtonItem.buttonUrl)

            return ButtonWidgetFragment()
                .apply {
                    arguments = args
                }
        }
    }
}
