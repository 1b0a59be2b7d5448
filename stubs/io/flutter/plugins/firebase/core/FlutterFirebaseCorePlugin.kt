// Stand-in for Flutter Firebase core plugin (host plugin, not served here).
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.i

class FlutterFirebaseCorePlugin {
    companion object {
        @JvmStatic
        fun m(source: i, value: String) = source.setResult(value)
    }
}
