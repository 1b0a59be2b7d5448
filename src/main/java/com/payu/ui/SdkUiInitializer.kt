/*
 * Holds the current api layer and checkout listener in static fields that other code reads, such
 * as makePayment and Utils.isSiTxn. openCheckout sets both and clears offer and selection state
 * from any earlier run. It then starts CheckoutActivity.
 */
package com.payu.ui

import android.app.Activity
import android.content.Intent
import com.payu.base.listeners.CheckoutListener
import com.payu.base.models.BaseApiLayer
import com.payu.base.models.InternalConfig
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.view.activities.CheckoutActivity

/** Where a merchant app opens the checkout. */
object SdkUiInitializer {
    @JvmField
    var apiLayer: BaseApiLayer? = null

    @JvmField
    var checkoutProListener: CheckoutListener? = null

    fun getApiLayer(): BaseApiLayer? = apiLayer

    fun getCheckoutProListener(): CheckoutListener? = checkoutProListener

    /** Opens [CheckoutActivity] over [activity] for the api layer's payment; [listener] hears the outcome. */
    fun openCheckout(activity: Activity, apiLayer: BaseApiLayer, listener: CheckoutListener) {
        // A new checkout replaces the previous layer and listener.
        this.apiLayer = apiLayer
        checkoutProListener = listener
        OfferFilterManager.resetOfferFilterData()
        InternalConfig.isPaymentOptionSelected = false
        val params = apiLayer.payUPaymentParams
        // Amount, product info and phone go as extras, and any of them may be null.
        activity.startActivity(
            Intent(activity, CheckoutActivity::class.java)
                .putExtra("amount", params.amount)
                .putExtra("productInfo", params.productInfo)
                .putExtra("phone", params.phone)
        )
    }
}
