/*
 * Receives a network call's outcome from PayUNetworkHandler.
 */
package com.payu.otpassist.network

interface PayUAsyncTaskResponse {
    fun onPayUAsyncTaskResponse(data: PayUNetworkData)
}
