/*
 * A card read over NFC; the expiry year may be missing.
 */
package com.payu.nfc.model

data class CardDetails(val cardNumber: String, val expiryMonth: String, val expiryYear: String?)
