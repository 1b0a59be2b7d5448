/*
 * Re-posts only a network result's response text to the main looper, so a -1 failure arrives as
 * just its exception message.
 */
package com.payu.otpassist.viewmodel

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.payu.checkoutpro.handlers.DispatchRunnable
import com.payu.otpassist.network.PayUAsyncTaskResponse
import com.payu.otpassist.network.PayUNetworkData

class OtpViewModel : PayUAsyncTaskResponse {
    var response: String? = null
    var hostActivity: Activity? = null

    override fun onPayUAsyncTaskResponse(data: PayUNetworkData) {
        Handler(Looper.getMainLooper()).post(DispatchRunnable(13, this, data.responseString))
    }
}
