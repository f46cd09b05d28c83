/*
 * Stand-in for Google Play services' tasks (com.google.android.gms.tasks): a task that is already
 * complete with its result.
 */
package com.google.android.gms.tasks

class Task<T> internal constructor(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        listener.onSuccess(result)
        return this
    }
}

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}
