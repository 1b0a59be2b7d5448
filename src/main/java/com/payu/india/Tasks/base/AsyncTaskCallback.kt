/*
 * Runs work one job at a time on a single shared background thread and posts each result with its
 * callback to the main looper, so a slow job delays every later one.
 */
package com.payu.india.Tasks.base

import android.os.Handler
import android.os.Looper
import com.payu.checkoutpro.handlers.DispatchRunnable
import java.util.concurrent.Executors

interface AsyncTaskCallback {
    fun onPostExecute(result: Any?)

    companion object {
        private val executor = Executors.newSingleThreadExecutor()

        fun execute(callback: AsyncTaskCallback, work: () -> Any?) {
            executor.execute { Handler(Looper.getMainLooper()).post(DispatchRunnable(9, callback, work())) }
        }
    }
}
