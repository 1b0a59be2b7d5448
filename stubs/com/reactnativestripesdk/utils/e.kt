// Stand-in for Stripe React Native's error-map helper (host module, not served here).
package com.reactnativestripesdk.utils

import com.facebook.react.bridge.n

object e {
    @JvmStatic
    fun c(code: String, error: Exception): n = n().apply {
        put("error", n().apply {
            put("code", code)
            put("message", error.message)
            put("localizedMessage", error.localizedMessage)
        })
    }
}
