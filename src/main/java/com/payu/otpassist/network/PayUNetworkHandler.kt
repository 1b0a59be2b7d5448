/*
 * Each networkCall runs on a shared cached pool, so calls proceed in parallel. Its PayUNetworkData
 * is posted to the main looper together with the listener, and deliverResponse passes data
 * straight to a listener.
 */
package com.payu.otpassist.network

import android.os.Handler
import android.os.Looper
import com.payu.checkoutpro.handlers.DispatchRunnable
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Makes HTTP calls off the main thread and reports the outcome on it. */
class PayUNetworkHandler {

    fun networkCall(url: String, postData: String?, listener: PayUAsyncTaskResponse) {
        executor.execute {
            val data = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                // With a body the request is a POST written as UTF-8; without one it stays the
                // default GET.
                if (postData != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.outputStream.use { it.write(postData.toByteArray()) }
                }
                val code = connection.responseCode
                // Example: a 404 reads its body from the error stream, and a missing stream leaves
                // the body null.
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                PayUNetworkData(code, stream?.bufferedReader()?.use { it.readText() })
            } catch (e: Exception) {
                // Any failure, such as a bad URL or no connection, reports code -1 with the
                // exception message.
                PayUNetworkData(-1, e.message)
            }
            Handler(Looper.getMainLooper()).post(DispatchRunnable(12, listener, data))
        }
    }

    companion object {
        private val executor = Executors.newCachedThreadPool()

        @JvmStatic
        fun deliverResponse(listener: PayUAsyncTaskResponse, data: PayUNetworkData) {
            listener.onPayUAsyncTaskResponse(data)
        }
    }
}
