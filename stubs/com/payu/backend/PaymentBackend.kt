// Stand-in for the payment backend (the server the api layer talks to): options, offers, OTP login,
// saved cards and payments, each answer computed from the request. Payments are declined unless a
// test approves them.
package com.payu.backend

import com.payu.base.models.CardOption
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentOption
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import java.security.SecureRandom
import java.time.YearMonth
import java.util.UUID

class PaymentBackend {
    /** The SMS messages sent, as (mobile number, text). */
    val smsOutbox = ArrayList<Pair<String, String>>()
    /** Saved cards by mobile number. */
    val savedCards = HashMap<String, MutableList<SavedCardOption>>()
    var approvePayments = false
    private val otps = HashMap<String, String>()
    private val userTokens = HashMap<String, String>()
    private val random = SecureRandom()

    private fun amountOf(amount: String?): Double =
        amount?.toDoubleOrNull()?.takeIf { it > 0 } ?: throw IllegalArgumentException("Invalid amount: $amount")

    /** Offers are enabled for payments of 100 and more. */
    fun merchantConfig(amount: String?): Boolean = (amount?.toDoubleOrNull() ?: 0.0) >= 100

    fun paymentOptions(amount: String?): List<PaymentOption> {
        val value = amountOf(amount)
        return listOfNotNull(
            PaymentOption("Cards", "CARD"),
            PaymentOption("Net Banking", "NB"),
            PaymentOption("UPI", "UPI"),
            if (value >= 3000) PaymentOption("EMI", "EMI") else null,
            if (value <= 5000) PaymentOption("Cash on Delivery", "COD") else null,
        )
    }

    /** 10% off up to 100 from 500; 50 cashback from 1000. */
    fun offers(amount: String?): FetchOfferDetails {
        val value = amountOf(amount)
        val instant = if (value >= 500) OfferInfo("FLAT10", "10% off up to 100", minOf(value * 0.1, 100.0)) else null
        val reward = if (value >= 1000) OfferInfo("CASHBACK50", "50 cashback", 0.0) else null
        return FetchOfferDetails(arrayListOf(*listOfNotNull(instant).toTypedArray()), arrayListOf(*listOfNotNull(reward).toTypedArray()), arrayListOf())
    }

    fun sendOtp(mobileNumber: String): String {
        require(mobileNumber.matches(Regex("\\d{10}"))) { "Invalid mobile number" }
        val otp = String.format("%06d", random.nextInt(1_000_000))
        otps[mobileNumber] = otp
        smsOutbox.add(mobileNumber to "$otp is your OTP to log in")
        return mobileNumber
    }

    /** Returns the user's token for the right OTP. */
    fun verifyOtp(mobileNumber: String, otp: String): String {
        require(otps[mobileNumber] == otp) { "Incorrect OTP" }
        otps.remove(mobileNumber)
        return UUID.randomUUID().toString().also { userTokens[it] = mobileNumber }
    }

    fun savedCards(userToken: String?, mobileNumber: String?): List<SavedCardOption> {
        val owner = userTokens[userToken]
        require(owner != null && owner == mobileNumber) { "Invalid user token" }
        return savedCards[owner].orEmpty()
    }

    /**
     * Charges [amount] less the instant discount of the offer [offerKey] that [offers] issues for it. A saved
     * card needs its CVV; a food card pays from its balance, without one.
     */
    fun pay(option: PaymentOption, amount: String?, offerKey: String? = null): String {
        val value = amountOf(amount) - offerDiscount(amount, offerKey)
        val cvv = (option as? SavedCardOption)?.cvv
        val cardError = (option as? CardOption)?.let(::cardError)
        val status = when {
            option is SodexoCardOption && value > (option.balance?.toDoubleOrNull() ?: 0.0) -> "failure: insufficient balance"
            option is SavedCardOption && option !is SodexoCardOption && (cvv == null || !cvv.matches(Regex("\\d{3,4}"))) -> "failure: invalid CVV"
            cardError != null -> "failure: $cardError"
            !approvePayments -> "failure: declined"
            else -> "success"
        }
        return "txn=${UUID.randomUUID()};amount=$value;mode=${option.paymentType};status=$status"
    }

    /** Why a typed card is refused: a number failing the Luhn rule, an expiry (MM/YY) in the past, a CVV not of 3-4 digits. */
    private fun cardError(card: CardOption): String? {
        val number = card.cardNumber.replace(" ", "")
        val luhn = number.reversed().mapIndexed { i, c -> (c - '0') * (i % 2 + 1) }.sumOf { it / 10 + it % 10 }
        val expiry = Regex("(0[1-9]|1[0-2])/(\\d\\d)").matchEntire(card.expiry)?.destructured?.let { (m, y) -> YearMonth.of(2000 + y.toInt(), m.toInt()) }
        return when {
            !number.matches(Regex("\\d{12,19}")) || luhn % 10 != 0 -> "invalid card number"
            expiry == null || expiry < YearMonth.now() -> "invalid expiry"
            !card.cvv.matches(Regex("\\d{3,4}")) -> "invalid CVV"
            else -> null
        }
    }

    private fun offerDiscount(amount: String?, offerKey: String?): Double =
        offers(amount).payuOfferArrayList.orEmpty().find { it.offerKey == offerKey }?.totalInstantDiscount ?: 0.0

    companion object {
        const val ERROR_CODE = 400

        fun isSuccess(response: String) = response.endsWith("status=success")
    }
}
