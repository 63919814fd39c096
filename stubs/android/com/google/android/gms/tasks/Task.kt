// Stands for Google Play services' Task (com.google.android.gms:play-services-tasks, served only by
// Google's Maven): a result that is already settled, either a value or a failure.
package com.google.android.gms.tasks

class Task<TResult> private constructor(private val value: TResult?, val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    /** The value, or the failure thrown, as Play services' getResult does. */
    val result: TResult? get() = exception?.let { throw it } ?: value

    companion object {
        fun <T> forResult(value: T): Task<T> = Task(value, null)
        fun <T> forException(e: Exception): Task<T> = Task(null, e)
    }
}
