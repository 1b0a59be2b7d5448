// Stand-in for Flutter's FlutterView (host framework, not served here).
package io.flutter.embedding.android

import android.content.Context
import android.view.View

class FlutterView(context: Context) : View(context)
