/*
 * Stateless checks and formatting for the checkout, plus storage of the global vault user token
 * and mobile number in private shared preferences.
 */
package com.payu.ui.model.utils

import android.content.Context
import com.payu.base.models.CardScheme
import com.payu.ui.SdkUiInitializer

object Utils {
    private const val PREFS = "payu_global_vault"

    /** An Indian mobile number: ten digits starting 6 to 9. */
    fun isValidPhoneNumber(phone: String?): Boolean = phone != null && Regex("^[6-9]\\d{9}$").matches(phone)

    /** Groups the card number as printed on the card: 4-6-5 for AMEX, fours for the rest. */
    fun getFormattedString(cardNumber: String, cardScheme: CardScheme?): String {
        // Example: AMEX "371234567890123" becomes "3712 345678 90123". A 19-digit number gets (19
        // + 3) / 4 = 5 groups, the last of three digits.
        val groups = if (cardScheme == CardScheme.AMEX) listOf(4, 6, 5) else List((cardNumber.length + 3) / 4) { 4 }
        var start = 0
        // Groups past the end of the number are dropped, so short or empty input gives fewer
        // groups.
        return groups.mapNotNull { size ->
            if (start >= cardNumber.length) null
            else cardNumber.substring(start, minOf(start + size, cardNumber.length)).also { start += size }
        }.joinToString(" ")
    }

    /**
     * False when no checkout has been opened.
     */
    fun isSiTxn(): Boolean = SdkUiInitializer.apiLayer?.payUPaymentParams?.isSiTxn == true

    fun storeGlobalVaultUserToken(context: Context, userToken: String?, mobileNumber: String?) {
        // apply writes asynchronously, and a null value removes that key.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("userToken", userToken).putString("mobileNumber", mobileNumber).apply()
    }

    fun getGlobalVaultStoredUserToken(context: Context): Pair<String?, String?> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Each part is null when not stored.
        return Pair(prefs.getString("userToken", null), prefs.getString("mobileNumber", null))
    }
}
