package com.payu.base.models

open class PaymentOption(
    var bankName: String? = null,
    var paymentType: String? = null,
    var imageURL: String? = null,
)

data class CardBinInfo(val cardScheme: CardScheme?)

open class SavedCardOption(
    bankName: String?,
    val cardNumber: String,
    val cardBinInfo: CardBinInfo?,
    var cardToken: String? = null,
    imageURL: String? = null,
) : PaymentOption(bankName, "SAVED_CARD", imageURL) {
    var cvv: String? = null
}

/** A card typed into the card form; [expiry] is MM/YY. */
class CardOption(bankName: String?, val cardNumber: String, val expiry: String, val cvv: String) : PaymentOption(bankName, "CARD")

class SodexoCardOption(bankName: String?, cardNumber: String, cardBinInfo: CardBinInfo?, val balance: String?) :
    SavedCardOption(bankName, cardNumber, cardBinInfo)

/** A payment under way; [paymentResponse] is set once the backend has answered. */
data class PaymentModel(val paymentOption: PaymentOption?, val paymentResponse: String? = null)

data class PayUVerifyOtpData(val verifyOtpDesc: String?, val postVerifyAction: (() -> Unit)?)

data class ErrorResponse(val errorCode: Int?, val errorMessage: String?)
