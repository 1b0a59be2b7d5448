package com.payu.support

import com.sun.net.httpserver.*
import java.net.InetSocketAddress

/** Serves [handle] on 127.0.0.1 at a port of its own; returns the base URL. */
fun serve(handle: (HttpExchange) -> Unit): String = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
    createContext("/") { try { handle(it) } finally { it.close() } }
    executor = java.util.concurrent.Executors.newCachedThreadPool()
    start()
    "http://127.0.0.1:${address.port}"
}

fun HttpExchange.reply(body: String) = sendResponseHeaders(200, 0).also { responseBody.write(body.toByteArray()) }
