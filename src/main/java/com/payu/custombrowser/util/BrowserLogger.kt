/*
 * Sends custom browser debug lines to logcat under one fixed tag.
 */
package com.payu.custombrowser.util

import android.util.Log

object BrowserLogger {
    @JvmStatic
    fun log(msg: String) {
        Log.d("CustomBrowser", msg)
    }
}
