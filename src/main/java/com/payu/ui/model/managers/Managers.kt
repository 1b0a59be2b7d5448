/*
 * Screen helpers for clearing offer choices, waiting for connectivity, and filling bottom sheets.
 */
package com.payu.ui.model.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.View
import com.payu.base.models.InternalConfig
import com.payu.ui.model.utils.ViewUtils

object OfferFilterManager {
    /**
     * Clears the user's offer choice, the applied offer and any EMI offer.
     */
    fun resetOfferFilterData() {
        InternalConfig.userSelectedOfferInfo = null
        InternalConfig.selectedOfferInfo = null
        InternalConfig.emiOfferInfo = null
    }
}

/** Waits for the connection to return, then clears the no-internet message. */
object NetworkManager {
    var receiver: BroadcastReceiver? = null

    fun registerReceiver(context: Context) {
        // At most one receiver is registered; a second call while waiting does nothing.
        if (receiver != null) return
        val networkReceiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                // Broadcasts that arrive while still offline are ignored, and the receiver stays
                // registered.
                if (ViewUtils.isInternetAvailable(receiverContext)) {
                    ViewUtils.dismissSnackBar()
                    // Unregistering on the application context matches the registration below.
                    // Clearing receiver lets a later call register again.
                    receiverContext.applicationContext.unregisterReceiver(this)
                    receiver = null
                }
            }
        }
        receiver = networkReceiver
        context.applicationContext.registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}

/** Fills a bottom sheet's view once it is inflated. */
fun interface BottomSheetManager {
    fun handleView(view: View)
}
