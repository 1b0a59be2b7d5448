/*
 * Builds a PayUbizApiLayer from an amount, a product, colours and a backend. It hands the layer,
 * with a listener that prints each outcome, to SdkUiInitializer.openCheckout from a plain
 * activity. It then starts CheckoutActivity itself from the intent that call fired, and reads the
 * rendered views.
 */
package com.payu.example

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.payu.backend.PaymentBackend
import com.payu.base.listeners.CheckoutListener
import com.payu.base.models.CheckoutConfig
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PayUPaymentParams
import com.payu.checkoutpro.layers.PayUbizApiLayer
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.view.activities.CheckoutActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The host app's part: open the checkout for a small amount, then print what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class CheckoutExample {
    @Test
    fun openCheckout() {
        val merchant = Robolectric.buildActivity(Activity::class.java).setup().get()
        val apiLayer = PayUbizApiLayer(
            PayUPaymentParams(amount = "750", productInfo = "Coffee beans"),
            CheckoutConfig(primaryColor = "#6A1B9A", baseTextColor = "#FFFFFF"),
            PaymentBackend(),
        )
        SdkUiInitializer.openCheckout(merchant, apiLayer, object : CheckoutListener {
            override fun onPaymentSuccess(response: Any?) = println("paid: $response")
            override fun onPaymentFailure(response: Any?) = println("failed: $response")
            override fun onPaymentCancel(isTxnInitiated: Boolean) = println("cancelled")
            override fun onError(errorResponse: ErrorResponse) = println("error: ${errorResponse.errorMessage}")
        })

        // Robolectric records the activity that openCheckout started instead of launching it, so
        // the test builds CheckoutActivity from that intent itself.
        val intent = shadowOf(merchant).nextStartedActivity
        val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val options = checkout.findViewById<LinearLayout>(R.id.paymentOptionsList)
        println("title: " + checkout.titleText.text)
        println("amount: " + checkout.findViewById<TextView>(R.id.subtitleText).text)
        // Every option row is read as a TextView; a row of any other view type would throw here.
        println("payment options: " + (0 until options.childCount).map { (options.getChildAt(it) as TextView).text })
        println("offers shown: " + (checkout.offersView?.visibility == View.VISIBLE))
    }
}
