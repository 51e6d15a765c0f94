// Stand-in for Google Play services' sign-in: a finished task, with its result or its failure.
package com.google.android.gms.tasks

/**
 * Always already finished, whereas a real Task may still be pending.
 */
class Task<T>(private val result: T?, private val exception: Exception?) {
    fun <X : Throwable> getResult(exceptionType: Class<X>): T? {
        exception?.let { throw if (exceptionType.isInstance(it)) it else RuntimeException(it) }
        return result
    }
}
