// Stand-in for hCaptcha's web-view result bridge (captcha SDK, not served here).
package com.stripe.hcaptcha.webview

import com.stripe.hcaptcha.f

class e(@JvmField val b: Listener) {
    interface Listener {
        fun onSuccess(token: String)
        fun onFailure(error: f)
    }
}
