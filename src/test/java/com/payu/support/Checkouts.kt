/*
 * Shared test helpers. openCheckout starts the checkout the way a merchant app does: it builds a
 * bare merchant activity and an api layer over params, config and a PaymentBackend, then calls
 * SdkUiInitializer, and the intent that call started builds the CheckoutActivity.
 * RecordingListener turns callbacks into strings such as cancel:false, and idleUntil polls the
 * main looper for results posted from background threads.
 */
package com.payu.support

import android.app.Activity
import com.payu.backend.PaymentBackend
import com.payu.base.listeners.CheckoutListener
import com.payu.base.models.CheckoutConfig
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PayUPaymentParams
import com.payu.checkoutpro.layers.PayUbizApiLayer
import com.payu.ui.SdkUiInitializer
import com.payu.ui.view.activities.CheckoutActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** What the merchant's checkout listener heard, in order. */
class RecordingListener : CheckoutListener {
    val events = ArrayList<String>()
    override fun onPaymentSuccess(response: Any?) { events.add("success:$response") }
    override fun onPaymentFailure(response: Any?) { events.add("failure:$response") }
    override fun onPaymentCancel(isTxnInitiated: Boolean) { events.add("cancel:$isTxnInitiated") }
    override fun onError(errorResponse: ErrorResponse) { events.add("error:${errorResponse.errorMessage}") }
}

/**
 * Exposes backend and apiLayer so tests can seed data and load fragments.
 */
class OpenedCheckout(val activity: CheckoutActivity, val backend: PaymentBackend, val listener: RecordingListener, val apiLayer: PayUbizApiLayer)

/** Opens the checkout as a merchant app does, through SdkUiInitializer, and runs its start. */
fun openCheckout(
    params: PayUPaymentParams = PayUPaymentParams(amount = "750", productInfo = "Coffee beans"),
    config: CheckoutConfig = CheckoutConfig(primaryColor = "#6A1B9A", baseTextColor = "#FFFFFF"),
    backend: PaymentBackend = PaymentBackend(),
): OpenedCheckout {
    val merchant = Robolectric.buildActivity(Activity::class.java).setup().get()
    val apiLayer = PayUbizApiLayer(params, config, backend)
    val listener = RecordingListener()
    SdkUiInitializer.openCheckout(merchant, apiLayer, listener)
    /**
     * The intent the SDK started from the merchant activity becomes the CheckoutActivity's intent.
     */
    val activity = Robolectric.buildActivity(CheckoutActivity::class.java, shadowOf(merchant).nextStartedActivity).setup().get()
    /**
     * Flushes work posted during start, such as an error reaching the listener, before returning.
     */
    ShadowLooper.idleMainLooper()
    return OpenedCheckout(activity, backend, listener, apiLayer)
}

/** Runs the main looper until [done] holds (background work posts to it), for at most 5 s. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    // The limit is wall-clock; sleeping lets background threads progress between looper runs.
    while (!done() && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    // Checks once more so a condition met at the deadline passes; otherwise throws
    // IllegalStateException.
    check(done()) { "timed out" }
}
