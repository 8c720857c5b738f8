package com.zendelix.showcase.modules

import android.webkit.WebView
import org.json.JSONArray

/**
 * Reads the user name and password the user typed into the community web form shown in a
 * [WebView], so the app can log in with them once the web page reports success.
 */
object WebViewLoginHelper {

    private const val READ_LOGIN_FORM = "(function(){function v(n){var e=document.querySelector('input[name=\"'+n+'\"]');" +
        "return e&&e.value?e.value:null;}return [v('username')||v('email'),v('password')];})()"

    /** Calls [callback] with the form's user name and password; each is null when not found. */
    @JvmStatic
    fun attachLoginCallback(webView: WebView?, callback: (String?, String?) -> Unit) {
        if (webView == null) {
            callback(null, null)
            return
        }
        webView.evaluateJavascript(READ_LOGIN_FORM) { json ->
            val values = runCatching { JSONArray(json) }.getOrNull()
            callback(values?.optString(0)?.takeUnless { values.isNull(0) }, values?.optString(1)?.takeUnless { values.isNull(1) })
        }
    }
}
