/*
 * Posts each page-finished response, possibly null, to the main looper with this controller as
 * owner.
 */
package com.payu.custombrowser.util

import android.os.Handler
import android.os.Looper
import com.payu.checkoutpro.handlers.DispatchRunnable

class CustomBrowserController {
    var loadState: LoadState? = null

    fun onPageFinished(response: String?) {
        Handler(Looper.getMainLooper()).post(DispatchRunnable(8, this, response))
    }
}
