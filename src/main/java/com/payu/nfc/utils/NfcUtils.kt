package com.payu.nfc.utils

import org.slf4j.Logger
import org.slf4j.LoggerFactory

enum class NfcStatus { SUCCESS, FAILED }

object FileUtils {
    @JvmField
    val logger: Logger = LoggerFactory.getLogger(FileUtils::class.java)
}

object NfcAtrUtils {
    /** Card names by ATR, from the downloaded smartcard list. */
    @JvmField
    val cardNames = HashMap<String, String>()

    @JvmField
    val logger: Logger = LoggerFactory.getLogger(NfcAtrUtils::class.java)
}
