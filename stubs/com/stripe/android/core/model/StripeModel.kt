// Stand-in for Stripe Android's StripeModel (payment SDK, not served here).
package com.stripe.android.core.model

interface StripeModel
