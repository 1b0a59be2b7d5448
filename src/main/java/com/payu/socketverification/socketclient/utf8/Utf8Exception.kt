/*
 * A decoding failure, catchable as an IOException.
 */
package com.payu.socketverification.socketclient.utf8

class Utf8Exception(message: String) : java.io.IOException(message)
