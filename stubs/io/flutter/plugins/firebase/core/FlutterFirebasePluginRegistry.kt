// Stand-in for Flutter Firebase plugin registry (host plugin, not served here).
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.i
import com.google.firebase.g

class FlutterFirebasePluginRegistry {
    companion object {
        @JvmStatic
        fun b(app: g, source: i) = source.setResult(app.name)
    }
}
