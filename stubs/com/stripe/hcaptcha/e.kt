// Stand-in for hCaptcha's error kinds (captcha SDK, not served here).
package com.stripe.hcaptcha

enum class e(val message: String) {
    NETWORK_ERROR("No internet connection"),
    SESSION_TIMEOUT("Session timed out"),
    CHALLENGE_CLOSED("Challenge closed"),
    ERROR("Unknown error")
}
