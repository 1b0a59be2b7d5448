package com.payu.socketverification.socketclient.client

import com.payu.socketverification.socketclient.engineio.client.transports.CallbackAdapter

class ClientTask(private val kind: Int, private val owner: Any?, private val payload: Any?) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Kind 14: hand the grouped response headers to the client that asked.
        ((owner as CallbackAdapter).target as (Map<String, List<String?>>) -> Unit)
            .invoke(payload as Map<String, List<String?>>)
    }
}
