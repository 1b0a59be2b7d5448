/*
 * Adapts several callback interfaces (image fetch, UPI intent, Stripe API result) onto one class.
 * Each callback casts target to the type it expects, so an instance must be built with a target
 * that matches the callbacks it will receive; otherwise the cast throws ClassCastException. kind
 * chooses the branch in onImageGenerated, and the one-argument constructor uses it to create a
 * target for kind 8 only. groupHeaders collects an OkHttp response's headers into a map and posts
 * it, with this adapter, to SocketThread as a ClientTask.
 */
package com.payu.socketverification.socketclient.engineio.client.transports

import android.view.View
import android.widget.ImageView
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ImageDetails
import com.payu.socketverification.socketclient.client.ClientTask
import com.payu.socketverification.socketclient.thread.SocketThread
import com.payu.ui.R
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.view.fragments.PaymentFragment
import com.payu.ui.view.fragments.olw.PaymentExternalFragment
import com.payu.ui.viewmodel.PaymentOptionViewModel
import com.payu.upisdk.upiintent.PaymentResponseUpiSdkFragment
import com.payu.upisdk.upiintent.UpiIntentCallback
import com.stripe.android.ApiResultCallback
import com.stripe.android.core.model.StripeModel
import com.stripe.android.model.Token
import java.util.Locale
import java.util.TreeMap
import okhttp3.Headers
import okhttp3.Response

class CallbackAdapter : OnFetchImageListener, UpiIntentCallback, ApiResultCallback<StripeModel> {
    val kind: Int
    /**
     * Holds the object every callback casts to and works on; it is mutable and nullable.
     */
    var target: Any? = null

    
    /**
     * Only kind 8 gets a target, a new OkHttp ConnectionPool; any other kind leaves target null.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
                8 -> {
                    target = okhttp3.ConnectionPool()
                }
            }
    }

    
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    
    /**
     * True only when the fragment both has an activity and is added.
     */
    override fun isFragmentActive(): Boolean {
        val fragment = target as PaymentResponseUpiSdkFragment
        return fragment.activity != null && fragment.isAdded
    }

    // Groups the header values by lower-cased name and hands them to the socket thread.
    fun groupHeaders(response: Response) {
        val responseHeaders: Headers = response.headers
        val headers: MutableMap<String, MutableList<String?>> =
            TreeMap<String, MutableList<String?>>(String.CASE_INSENSITIVE_ORDER)
        var i: Int = 0
        val size: Int = responseHeaders.size
        while (i < size) {
            val field: String = responseHeaders.name(i)
            val key: String = field.lowercase(Locale.US)
            // Repeated names share one list, so "Set-Cookie: a" followed by "set-cookie: b" gives
            // "set-cookie" -> ["a", "b"], in the order the headers were received.
            var value: MutableList<String?>? = headers.get(key)
            if (value == null) {
                value = ArrayList<String?>(2)
                headers.put(key, value)
            }

            value.add(responseHeaders.value(i))
            i++
        }

        SocketThread.execute(
            ClientTask(
                14,
                this,
                headers
            ),
        )
    }

    override fun onError(e: Exception) {
        // onError and onSuccess both hand their result to the target's a method, so target must be
        // of that type for both.
        val error = com.reactnativestripesdk.utils.e.c("Failed", e)
        (target as com.facebook.react.bridge.d).a(error)
    }

    override fun onImageGenerated(details: ImageDetails?) {
        // Kind 1 looks up the icon inside a View target, and kinds 2 and 3 use a fragment's icon
        // view; every other kind, including 0 and 8, treats target as a PaymentOptionViewModel.
        when (this.kind) {
            1 -> ImageViewUtils.setImage(
                (this.target as View?)?.findViewById<ImageView>(R.id.ivPaymentOptionIcon),
                details,
            )

            2 -> ImageViewUtils.setImage((this.target as PaymentFragment).iconImageView, details)
            3 -> ImageViewUtils.setImage((this.target as PaymentExternalFragment).iconImageView, details)
            else -> (this.target as PaymentOptionViewModel).paymentOptionImage.setValue(details)
        }
    }

    override fun onSuccess(result: StripeModel) {
        // result must be a Token, or this cast throws ClassCastException.
        val tokenId: String = (result as Token).id
        val resultMap = com.facebook.react.bridge.n()
        resultMap.put("tokenId", tokenId)
        (target as com.facebook.react.bridge.d).a(resultMap)
    }

    override fun handleResponse(url: String?, description: String?) {
        (target as PaymentResponseUpiSdkFragment).handleResponse(url, description)
    }
}
