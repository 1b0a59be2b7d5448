/*
 * Reports whether a fragment is active and receives url responses.
 */
package com.payu.upisdk.upiintent

interface UpiIntentCallback {
    fun isFragmentActive(): Boolean
    fun handleResponse(url: String?, description: String?)
}
