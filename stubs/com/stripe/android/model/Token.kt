// Stand-in for Stripe Android's Token (payment SDK, not served here).
package com.stripe.android.model

import com.stripe.android.core.model.StripeModel

class Token(val id: String) : StripeModel
