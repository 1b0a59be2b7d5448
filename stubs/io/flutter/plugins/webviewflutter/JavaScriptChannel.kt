// Stand-in for Flutter webview plugin's JavaScriptChannel (host plugin, not served here).
package io.flutter.plugins.webviewflutter

class JavaScriptChannel(val name: String, val handler: (String, String) -> Unit) {
    companion object {
        @JvmStatic
        fun a(channel: JavaScriptChannel, message: String) = channel.handler(channel.name, message)
    }
}
