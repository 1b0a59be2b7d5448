// Stand-in for React Native's Promise (host framework, not served here).
package com.facebook.react.bridge

open class d {
    var value: Any? = null
    var resolved = false

    fun a(value: Any?) {
        this.value = value
        resolved = true
    }
}
