package com.payu.ui

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.payu.checkoutpro.handlers.DispatchRunnable
import com.payu.checkoutpro.layers.PayUbizApiLayer
import java.lang.ref.WeakReference

/** Builds a fragment on a worker thread, then hands it to the api layer's transaction listener on the main thread. */
class UiStateHolder(apiLayer: PayUbizApiLayer) {
    val mainHandler = Handler(Looper.getMainLooper())
    val apiLayerHolder = WeakReference(apiLayer)
    var workerHandler: Handler? = null

    fun loadFragment(builder: () -> Any?) {
        val worker = HandlerThread("UiStateHolder").apply { start() }
        workerHandler = Handler(worker.looper).apply { post(DispatchRunnable(0, builder, this@UiStateHolder)) }
    }
}
