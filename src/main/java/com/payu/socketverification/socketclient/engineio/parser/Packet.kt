/*
 * A packet made of a type string and an optional serializable payload.
 */
package com.payu.socketverification.socketclient.engineio.parser

class Packet(@JvmField val type: String, @JvmField val data: java.io.Serializable?)
