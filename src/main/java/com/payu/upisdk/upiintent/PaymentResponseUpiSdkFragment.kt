/*
 * A fragment that stores the url and description from the latest handleResponse call.
 */
package com.payu.upisdk.upiintent

import androidx.fragment.app.Fragment

open class PaymentResponseUpiSdkFragment : Fragment() {
    var lastResponse: Pair<String?, String?>? = null

    fun handleResponse(url: String?, description: String?) {
        lastResponse = url to description
    }
}
