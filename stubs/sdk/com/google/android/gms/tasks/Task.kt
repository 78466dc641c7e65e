// Stand-in for Google Play services' Task (com.google.android.gms.tasks), as Firebase hands it out.
// Not the real library: Google Play services is on no machine here.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T> private constructor(val result: T?, val exception: Exception?) {
    val isSuccessful get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }

    companion object {
        internal fun <T> completed(result: T) = Task(result, null)
    }
}
