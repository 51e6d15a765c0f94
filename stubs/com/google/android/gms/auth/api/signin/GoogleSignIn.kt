// Stand-in for Google Play services' sign-in: reads the answer to the sign-in intent.
// An answer with EXTRA_ID_TOKEN gives an account with that token; any other fails with
// the answer's EXTRA_STATUS_CODE, or 12501 (cancelled). No token is ever made up here.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    /**
     * The real GoogleSignIn defines none of these constants; the sign-in action and extras here
     * are the stub's own.
     */
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_CLIENT_ID = "client_id"
    const val EXTRA_ID_TOKEN = "id_token"
    const val EXTRA_STATUS_CODE = "status_code"
    private const val SIGN_IN_CANCELLED = 12501

    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context, options)

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val idToken = data?.getStringExtra(EXTRA_ID_TOKEN)
            ?: return Task(null, ApiException(data?.getIntExtra(EXTRA_STATUS_CODE, SIGN_IN_CANCELLED) ?: SIGN_IN_CANCELLED))
        return Task(GoogleSignInAccount(idToken), null)
    }
}
