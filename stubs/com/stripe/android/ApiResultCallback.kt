// Stand-in for Stripe Android's ApiResultCallback (payment SDK, not served here).
package com.stripe.android

interface ApiResultCallback<T> {
    fun onSuccess(result: T)
    fun onError(e: Exception)
}
