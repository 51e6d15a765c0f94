// Stand-in for Google Play services' sign-in: no sign-in screen is here, whoever answers
// the sign-in intent sends back a result intent (see GoogleSignIn).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent

class GoogleSignInClient(private val context: Context, private val options: GoogleSignInOptions) {
    /**
     * The intent is addressed to the app's own package with the client id as an extra, unlike Play
     * services' own sign-in intent.
     */
    fun getSignInIntent(): Intent = Intent(GoogleSignIn.ACTION_SIGN_IN)
        .setPackage(context.packageName)
        .putExtra(GoogleSignIn.EXTRA_CLIENT_ID, options.serverClientId)

    // No account is kept here, so there is nothing to sign out of.
    fun signOut() {}
}
