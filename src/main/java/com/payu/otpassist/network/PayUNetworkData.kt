/*
 * Holds the HTTP status and body text, or -1 and the exception message.
 */
package com.payu.otpassist.network

data class PayUNetworkData(@JvmField var responseCode: Int, @JvmField var responseString: String?)
