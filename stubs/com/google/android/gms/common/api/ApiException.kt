// Stand-in for Google Play services' sign-in: a failure with its status code.
package com.google.android.gms.common.api

/**
 * Built from a bare code; the real ApiException wraps a Status.
 */
class ApiException(val statusCode: Int) : Exception("status $statusCode")
