package com.zendelix.showcase.community.login

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.sdk.utils.GoogleServicesHelper
import com.zendelix.showcase.framework.Logger
import kotlin.jvm.JvmStatic

/**
 * Google sign-in results are returned as a provider and id token pair, or null when no token is
 * available yet.
 */
object SingleSignOnHelper {

    /**
     * Links the started activity to handleActivityResult. It must not collide with other request
     * codes used by the same fragment.
     */
    private const val REQUEST_CODE_GOOGLE_SIGN_IN = 7432

    /**
     * Convenience for a Google sign-in.
     * Returns the token of the last signed-in account if no account selection is required, otherwise
     * starts the sign-in activity for result and returns null; that result is handled in [handleActivityResult].
     *
     * @param requireAccountSelection Iff true the sign-in-dialog will show and an account can be selected. */
    @JvmStatic
    fun googleSignIn(fragment: Fragment, requireAccountSelection: Boolean = true): Pair<SingleSignOnProvider, String>? {
        // Silent path: reuse the cached account's id token. With no account or no token, fall
        // through and start the sign-in activity.
        if (!requireAccountSelection) {
            val account = GoogleSignIn.getLastSignedInAccount(fragment.requireContext())
            account?.idToken?.let {
                return Pair(SingleSignOnProvider.GOOGLE, it)
            }
        }
        val signInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(GoogleServicesHelper.webClientId(fragment.requireContext()).orEmpty())
            .build()

        val googleSignInClient = GoogleSignIn.getClient(fragment.requireActivity(), signInOptions)

        // Signing out first drops the remembered account so the picker is shown. The intent starts
        // only after sign-out completes, and this call still returns null straight away.
        if (requireAccountSelection) {
            googleSignInClient.signOut().addOnCompleteListener {
                val signInIntent = googleSignInClient.signInIntent
                fragment.startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN)
            }
        } else {
            val signInIntent = googleSignInClient.signInIntent
            fragment.startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN)
        }

        // Null here means the token arrives later through handleActivityResult.
        return null
    }

    @JvmStatic
    fun handleActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?): Pair<SingleSignOnProvider, String>? {
        // Other request codes return null, so callers can pass every activity result through.
        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            val completedTask = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = completedTask.getResult(ApiException::class.java)
                // A signed-in account without an id token also yields null.
                account?.idToken?.let {
                    return Pair(SingleSignOnProvider.GOOGLE, it)
                }
            } catch (e: ApiException) {
                // A failure is only logged. The caller gets null, the same as when sign-in is
                // cancelled.
                Logger.error(javaClass.name, "handleSignInResult:failed code=" + e.statusCode)
            }
        }
        return null
    }

}
