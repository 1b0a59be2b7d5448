/*
 * Declares what checkout screens call to reach the payment backend, plus the configuration and
 * payment parameters a layer carries. A concrete layer is built with a CheckoutConfig and
 * PayUPaymentParams, which stay fixed for its life. Results come back through the lambda or
 * listener each method takes rather than as return values.
 */
package com.payu.base.models

import com.payu.base.listeners.OnFetchImageListener

data class CheckoutConfig(
    val primaryColor: String? = null,
    val primaryColorDark: String? = null,
    val baseTextColor: String? = null,
    val merchantLogoUrl: String? = null,
    val smartcardListUrl: String? = null,
)

data class PayUPaymentParams(
    val amount: String?,
    val productInfo: String? = null,
    val phone: String? = null,
    val isSiTxn: Boolean = false,
)

/** The api layer the checkout screens call; every answer reaches the given callback. */
abstract class BaseApiLayer(val config: CheckoutConfig, val payUPaymentParams: PayUPaymentParams) {
    abstract fun fetchConfig()
    abstract fun fetchPaymentOptions(listener: BaseTransactionListener, callback: (Any?) -> Unit)
    abstract fun fetchOfferDetails(isRefresh: Boolean, hash: String?, callback: (Any?) -> Unit)
    abstract fun fetchQuickPay(command: GlobalVaultAPIsCommand, params: HashMap<String, String?>, callback: (Any?) -> Unit)
    abstract fun fetchGvQuickPay(params: HashMap<String, String?>, isLoggedIn: Boolean, callback: (Any?) -> Unit)
    abstract fun makePayment(paymentOption: PaymentOption)
    abstract fun getImageForPaymentOption(imageParam: ImageParam, listener: OnFetchImageListener)
    abstract fun getBitmapImageFormURL(url: String, listener: OnFetchImageListener)
}

/**
 * Drives screen changes: either a fragment to show or a payment model to move on with.
 */
interface BaseTransactionListener {
    fun loadNextState(fragment: androidx.fragment.app.Fragment)
    fun loadNextState(paymentModel: PaymentModel)
    fun onError(errorResponse: ErrorResponse)
}
