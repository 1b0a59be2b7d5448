/*
 * Masks the values of listed keys inside JSON-like text. A regex finds each quoted "key":"value"
 * pair. When the key, lower-cased, is in maskedKeys and the value is not empty, the value is
 * replaced by stars with only its tail left visible.
 */
package com.payu.ui.model.utils

object SensitiveMasker {

    // ------------------------------
    // Keys whose values are masked
    // ------------------------------
    private val maskedKeys = setOf(
        // Card number
        "cardnumber","card_number","cardno","card_no","ccnum","ccnumber","cc_number","cc_num",
        // Expiry Year
        "ccexpyr","cc_expyr","cc_exp_yr","expyr","exp_yr","expiry_year","expiryear",
        "expiryyear","expiryyr","exp_year","expyear","cardexpyr","card_expyr",
        // Expiry Month
        "ccexpmon","cc_expmon","cc_exp_mon","expmon","exp_mon","expiry_month",
        "expirymonth","expmonth","exp_month","cardexpmon","card_expmon",
        // Secrets
        "ccvv","cardcvv","card_cvv",
        // other
        "ccname",
        "phoneno",
        "phone",
        "mobile",
        "mobileno",
        "email"
    )

    // ------------------------------
    // Regex for generic key-value JSON
    // ------------------------------
    private val genericRegex =
        Regex("""\"([^\"]+)\"\s*:\s*\"([^\"]*)\"""", RegexOption.IGNORE_CASE)

    // ------------------------------
    // Masking function
    // ------------------------------
    private fun maskValue(value: String): String {
        // Values shorter than 5 characters are fully hidden: "1234" becomes "****".
        if (value.length < 5) return "*".repeat(value.length)

        // The count is truncated, so 16 characters give 14.4, which becomes 14 masked and 2
        // visible ("4111111111111111" becomes "**************11"); 5 characters give 4 masked and
        // 1 visible.
        val maskedLength = (value.length * 0.9).toInt()
        val visibleLength = value.length - maskedLength

        val masked = "*".repeat(maskedLength)
        val visible = value.takeLast(visibleLength)
        return masked + visible
    }

    // ------------------------------
    // Public masking entry point
    // ------------------------------
    fun maskSensitiveData(raw: String): String {

        // Generic masking
        val genericMasked = genericRegex.replace(raw) { match ->
            val key = match.groupValues.getOrNull(1) ?: return@replace match.value
            // Both groups always exist when the regex matches; these fallbacks just return the
            // original text.
            val value = match.groupValues.getOrNull(2) ?: return@replace match.value
            val keyLower = key.lowercase()

            // Keys are compared after lower-casing, so "CardNumber" matches but "card-number" does
            // not. Every matched pair is rebuilt without spaces around the colon, whether or not
            // it is masked. Non-string values such as "ccvv":123 never match the regex and stay as
            // they are.
            if (maskedKeys.contains(keyLower) && value.isNotEmpty())
                "\"$key\":\"${maskValue(value)}\""
            else
                "\"$key\":\"$value\""
        }
        return  genericMasked
    }
}
