/*
 * Callbacks out of the checkout: OnFetchImageListener gets image results, and CheckoutListener
 * gives the merchant app the payment outcome.
 */
package com.payu.base.listeners

import com.payu.base.models.ErrorResponse
import com.payu.base.models.ImageDetails

interface OnFetchImageListener {
    fun onImageGenerated(details: ImageDetails?)
}

/** What the merchant app hears from the checkout. */
interface CheckoutListener {
    fun onPaymentSuccess(response: Any?)
    fun onPaymentFailure(response: Any?)
    fun onPaymentCancel(isTxnInitiated: Boolean)
    fun onError(errorResponse: ErrorResponse)
}
