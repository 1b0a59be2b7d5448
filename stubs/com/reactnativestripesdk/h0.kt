// Stand-in for a Stripe React Native view state holder (host module, not served here).
package com.reactnativestripesdk

class h0 {
    @JvmField
    var D: Boolean = false
}
