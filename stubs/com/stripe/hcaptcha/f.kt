// Stand-in for hCaptcha's exception (captcha SDK, not served here).
package com.stripe.hcaptcha

class f(val error: e, message: String?) : Exception(message ?: error.message)
