// Stand-in for Google Play services' sign-in: what a sign-in asks for.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(val serverClientId: String?) {
    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }

    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId

        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }

        /**
         * This stub ignores requestEmail; the real builder adds the email scope.
         */
        fun requestEmail() = this

        fun build() = GoogleSignInOptions(serverClientId)
    }
}
