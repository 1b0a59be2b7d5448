/*
 * Single-method callback that receives encoded data.
 */
package com.payu.socketverification.socketclient.engineio.parser

fun interface EncodeCallback {
    fun call(data: Any)
}
