/*
 * Runs a web view module that opens the reset-password page for a token and watches navigation for
 * the changed-password link. newInstance builds the starting arguments. shouldOverrideUrlLoading
 * recognizes the completion URI and attaches a login callback to the web view; that callback
 * prepares a community login, requests a sync and resets the session store. createNewInstance
 * clones the current arguments under a new URL.
 */
package com.zendelix.showcase.modules

import android.net.Uri
import android.os.Bundle
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.showcase.framework.Logger

class ResetPasswordModuleFragment : WebViewModuleFragment() {

    /**
     * A match needs either the generic or the app scheme, compared case-insensitively, plus the
     * changed-password host. For example, a URI with the app scheme and that host returns true,
     * while the same host under any other scheme falls through to false.
     */
    override fun shouldOverrideUrlLoading(url: String): Boolean {
        val uri = Uri.parse(url)
        if (uri != null) {
            val scheme: String = getString(R.string.app_uri_scheme_generic)
            val appScheme: String = getString(R.string.app__url_scheme)
            val hostChangedPassword: String = getString(R.string.app_uri_host_changed_password)
            if ((scheme.equals(
                    uri.scheme,
                    ignoreCase = true
                ) || appScheme.equals(uri.scheme, ignoreCase = true))
                && hostChangedPassword.equals(uri.host, ignoreCase = true)
            ) {
                // The callback runs later, when the helper hands back credentials from the web
                // view, not during this call, so the session store is only touched at that point.
                WebViewLoginHelper.attachLoginCallback(
                    webView
                ) { username, password ->
                    if (username != null && password != null) {
                        // If we have a login with e-mail and password just go ahead and login
                        // into the Community
                        oa.communityX().user().prepareLogin(username, password)
                        RepositoryManager.instance(context).requestCommunitySync()

                        // Reset the sessionStore and add "community".
                        sessionStore.clear()
                        if (!sessionStore.contains("community")) {
                            sessionStore.add("community")
                        }
                    } else {
                        // "username" or "password" missing!
                        Logger.debug(
                            ResetPasswordModuleFragment::class.java.name,
                            "Failed to extract LoginData"
                        )
                        // Clearing in this branch as well means both outcomes leave the store
                        // without its previous entries.
                        sessionStore.clear()
                    }
                }
                // True is returned as soon as the callback is attached, whether or not login data
                // is ever extracted.
                return true
            }
        }
        return false
    }

    /**
     * Copies every argument of this fragment, such as module_title, and then replaces url, so a
     * fragment opened for a followed link keeps the same title.
     */
    override fun createNewInstance(url: String?): WebViewModuleFragment {
        val arguments = Bundle()
        getArguments()?.let { arguments.putAll(it) }
        arguments.putString("url", url)
        val fragment: WebViewModuleFragment = ResetPasswordModuleFragment()
        fragment.setArguments(arguments)
        return fragment
    }

    companion object {
        @JvmOverloads
        @JvmStatic
        fun newInstance(
            oa: OAX, token: String,
            title: String? = null
        ): ResetPasswordModuleFragment {
            val arguments = Bundle()
            // The reset URL is fetched once here and stored under url, the same key that
            // createNewInstance overwrites.
            arguments.putString("url", oa.communityX().getResetPasswordUrl(false, token))
            // A null title falls back to the localized change-password string.
            val moduleTitle: String? = title ?: oa.context.getString(R.string.community_changePassword)
            arguments.putString("module_title", moduleTitle)
            val moduleFragment = ResetPasswordModuleFragment()
            moduleFragment.arguments = arguments
            return moduleFragment
        }
    }
}
