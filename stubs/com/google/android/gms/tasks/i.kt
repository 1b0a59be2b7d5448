// Stand-in for Play services' TaskCompletionSource (host library, not served here).
package com.google.android.gms.tasks

class i {
    private var value: Any? = null
    val result: Any? get() = value
    var isComplete = false
        private set

    fun setResult(v: Any?) {
        value = v
        isComplete = true
    }
}
