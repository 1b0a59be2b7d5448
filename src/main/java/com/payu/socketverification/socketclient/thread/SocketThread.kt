package com.payu.socketverification.socketclient.thread

import java.util.concurrent.Executors

/** Runs socket tasks in order on one background thread. */
object SocketThread {

    private val executor = Executors.newSingleThreadExecutor { Thread(it, "EventThread").apply { isDaemon = true } }

    @JvmStatic
    fun execute(task: Runnable) = executor.execute(task)
}
