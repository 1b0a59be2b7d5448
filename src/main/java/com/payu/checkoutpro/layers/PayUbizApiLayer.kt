/*
 * Implements the api layer over PaymentBackend. Each fetch runs its backend call on the calling
 * thread, stores the result in pendingResults keyed by the callback, then posts a runnable to the
 * main looper. invokeCallback is the counterpart that takes the stored result out and calls the
 * callback. Payments and fragment changes go out by posting with checkoutProModel, whose
 * transactionListener is installed by fetchPaymentOptions.
 */
package com.payu.checkoutpro.layers

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.payu.assetprovider.task.ImageFetcher
import com.payu.backend.PaymentBackend
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.BaseApiLayer
import com.payu.base.models.BaseTransactionListener
import com.payu.base.models.CheckoutConfig
import com.payu.base.models.DrawableType
import com.payu.base.models.ErrorResponse
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.GlobalVaultAPIsCommand
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.checkoutpro.handlers.DispatchRunnable
import com.payu.checkoutpro.models.CheckoutProModel
import com.payu.ui.SdkUiInitializer
import com.payu.ui.UiStateHolder

/** The api layer over the payment backend; answers reach their callbacks on the main thread. */
class PayUbizApiLayer(
    payUPaymentParams: PayUPaymentParams,
    config: CheckoutConfig,
    val backend: PaymentBackend,
) : BaseApiLayer(config, payUPaymentParams) {
    val checkoutProModel = CheckoutProModel()
    /**
     * Stored only in checkoutProModel, so this property and the model never disagree.
     */
    var baseTransactionListener: BaseTransactionListener?
        get() = checkoutProModel.transactionListener
        set(value) {
            checkoutProModel.transactionListener = value
        }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Results wait here keyed by the callback instance, and answer and invokeCallback both lock
     * this map. A second answer for the same callback before delivery replaces the first, and the
     * later delivery then finds nothing and passes null.
     */
    private val pendingResults = HashMap<(Any?) -> Unit, Any?>()
    private val offerCache = HashMap<String, FetchOfferDetails>()

    private fun backendError(e: Exception) = ErrorResponse(PaymentBackend.ERROR_CODE, e.message)

    /** Asks the backend; its answer, or its error, goes to [callback]. */
    private fun answer(callback: (Any?) -> Unit, request: () -> Any?) {
        // Runs the request on the calling thread. Only IllegalArgumentException becomes an
        // ErrorResponse; any other exception reaches the caller and nothing is posted.
        val result = try { request() } catch (e: IllegalArgumentException) { backendError(e) }
        synchronized(pendingResults) { pendingResults[callback] = result }
        // The post comes after the map write, so the result is in place before invokeCallback can
        // run.
        mainHandler.post(DispatchRunnable(2, callback, this))
    }

    override fun fetchConfig() {
        // Offers and coupons share one flag, taken from the backend's merchant config for this
        // amount.
        InternalConfig.isOfferEnabled = backend.merchantConfig(payUPaymentParams.amount)
        InternalConfig.couponsAvailable = InternalConfig.isOfferEnabled
    }

    override fun fetchPaymentOptions(listener: BaseTransactionListener, callback: (Any?) -> Unit) {
        baseTransactionListener = listener
        try {
            val options = backend.paymentOptions(payUPaymentParams.amount)
            answer(callback) { options }
        } catch (e: IllegalArgumentException) {
            // On failure the callback is not called; the error is posted with checkoutProModel
            // instead.
            mainHandler.post(DispatchRunnable(4, checkoutProModel, backendError(e)))
        }
    }

    override fun fetchOfferDetails(isRefresh: Boolean, hash: String?, callback: (Any?) -> Unit) {
        // Example: with hash "h1" and isRefresh false, the cache is read first. On a miss, or with
        // isRefresh true, the backend is asked and its answer replaces the "h1" entry. A null hash
        // never touches the cache.
        val cached = if (isRefresh || hash == null) null else offerCache[hash]
        answer(callback) { cached ?: backend.offers(payUPaymentParams.amount).also { if (hash != null) offerCache[hash] = it } }
    }

    override fun fetchQuickPay(command: GlobalVaultAPIsCommand, params: HashMap<String, String?>, callback: (Any?) -> Unit) =
        answer(callback) {
            // A missing mobile number or OTP is sent as an empty string.
            val mobileNumber = params["mobileNumber"].orEmpty()
            when (command) {
                GlobalVaultAPIsCommand.SEND_OTP -> backend.sendOtp(mobileNumber)
                GlobalVaultAPIsCommand.VERIFY_OTP -> backend.verifyOtp(mobileNumber, params["otp"].orEmpty())
            }
        }

    override fun fetchGvQuickPay(params: HashMap<String, String?>, isLoggedIn: Boolean, callback: (Any?) -> Unit) =
        answer(callback) { backend.savedCards(params["userToken"], params["mobileNumber"]) }

    override fun makePayment(paymentOption: PaymentOption) {
        // Posted before the backend call, so this model is queued on the main looper ahead of the
        // payment answer.
        mainHandler.post(DispatchRunnable(6, checkoutProModel, PaymentModel(paymentOption)))
        answer({ response ->
            val listener = SdkUiInitializer.checkoutProListener
            // Anything other than a String that PaymentBackend.isSuccess accepts counts as a
            // failure, including an ErrorResponse or null.
            if (response is String && PaymentBackend.isSuccess(response)) listener?.onPaymentSuccess(response)
            else listener?.onPaymentFailure(response)
            // The response is stored as text: null becomes "null", and an ErrorResponse becomes
            // its data-class string.
            baseTransactionListener?.loadNextState(PaymentModel(paymentOption, response.toString()))
        }) { backend.pay(paymentOption, payUPaymentParams.amount, InternalConfig.selectedOfferInfo?.offerKey) }
    }

    /** Shows a ready fragment through the transaction listener. */
    fun loadFragment(fragment: Fragment) {
        mainHandler.post(DispatchRunnable(5, checkoutProModel, fragment))
    }

    /** Builds a fragment off the main thread, then shows it through the transaction listener. */
    fun loadFragment(builder: () -> Fragment) = UiStateHolder(this).loadFragment(builder)

    override fun getImageForPaymentOption(imageParam: ImageParam, listener: OnFetchImageListener) {
        // With an image URL, ImageFetcher does the fetch. Without one, the listener gets the
        // default drawable id at once on the calling thread, and ImageViewUtils shows it as a
        // resource.
        imageParam.paymentOption.imageURL?.let { ImageFetcher(listener).execute(it) }
            ?: listener.onImageGenerated(ImageDetails(DrawableType.Bitmap, imageParam.defaultDrawable))
    }

    override fun getBitmapImageFormURL(url: String, listener: OnFetchImageListener) = ImageFetcher(listener).execute(url)

    companion object {
        fun invokeCallback(callback: (Any?) -> Unit, apiLayer: PayUbizApiLayer) {
            // The entry is removed under the lock, but the callback runs outside it; with no
            // stored entry the callback gets null.
            callback(synchronized(apiLayer.pendingResults) { apiLayer.pendingResults.remove(callback) })
        }
    }
}
