// Stand-in for Google Play services' sign-in: the signed-in account, with the id token it was answered with.
package com.google.android.gms.auth.api.signin

/**
 * Only the id token is kept; the real account also carries email, name and more.
 */
class GoogleSignInAccount(val idToken: String?)
