/*
 * Base for background tasks. execute runs doInBackground on one thread shared by all tasks, then
 * posts the result with the task to the main looper. deliverResult calls onPostExecute.
 */
package com.payu.socketverification.core.base

import android.os.Handler
import android.os.Looper
import com.payu.checkoutpro.handlers.DispatchRunnable
import java.util.concurrent.Executors

/** Runs work off the main thread and hands the result back on it. */
abstract class PayUAsyncTask<T> {

    abstract fun doInBackground(): T

    open fun onPostExecute(result: T) {}

    fun execute() {
        executor.execute {
            val result = doInBackground()
            Handler(Looper.getMainLooper()).post(DispatchRunnable(14, this, result))
        }
    }

    companion object {
        private val executor = Executors.newSingleThreadExecutor()

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun deliverResult(task: PayUAsyncTask<*>, result: Any?) {
            (task as PayUAsyncTask<Any?>).onPostExecute(result)
        }
    }
}
