// Stand-in for Flutter printing plugin's print job (host plugin, not served here).
package net.nfet.flutter.printing

import android.print.PrintJob

class f(@JvmField val b: Listener, @JvmField var c: PrintJob?) {
    fun interface Listener {
        fun a(job: f, done: Boolean, error: String?)
    }
}
