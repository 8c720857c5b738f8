/*
 * Shows a 3D flight page for one id in a web view module: newInstance stores the id and title as
 * arguments, onCreate rejects a fragment started without the id, and onActivityCreated observes
 * the view model's URL for that id and passes each emitted value to loadUrl.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.zendelix.showcase.viewmodel.Flight3DViewModel

class Flight3DModuleFragment : WebViewModuleFragment() {

    private lateinit var viewModel: Flight3DViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(Flight3DViewModel::class.java)
        // Throws IllegalArgumentException when arguments are null or lack the id key.
        require(arguments?.containsKey("ooi_id") == true) { "Must not be started without id argument" }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        arguments?.run {
            val id = getString("ooi_id") ?: return@run
            viewModel.flight3DUrl(id, false).observe(viewLifecycleOwner) {
                loadUrl(it)
            }
        }
    }

    override fun shouldOverrideUrlLoading(url: String?): Boolean {
        // True only if the URL contains a www or mobile host, a word segment, /r/ and digits; a
        // null URL gives false.
        return url?.contains("https?://(www|mobile).trailmaps.example/(\\w+)/r/(\\d+)".toRegex(RegexOption.IGNORE_CASE)) == true
    }

    companion object {

        @JvmStatic
        fun newInstance(ooiId: String, title: String): Flight3DModuleFragment {
            return Flight3DModuleFragment().apply {
                arguments = Bundle().apply {
                    putString("ooi_id", ooiId)
                    putString("module_title", title)
                }
            }
        }
    }
}
