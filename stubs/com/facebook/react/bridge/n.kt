// Stand-in for React Native's WritableMap (host framework, not served here).
package com.facebook.react.bridge

class n {
    private val map = LinkedHashMap<String, Any?>()

    fun put(key: String, value: Any?) {
        map[key] = value
    }

    fun get(key: String): Any? = map[key]
}
