/*
 * The two page load states a browser controller can record.
 */
package com.payu.custombrowser.util

enum class LoadState { STARTED, FINISHED }
