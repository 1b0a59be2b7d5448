package com.payu.ui.viewmodel

import android.text.Editable
import com.payu.base.models.ErrorResponse
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.PaymentOption
import com.payu.base.models.SavedCardOption

/**
 * Puts an api layer answer into the view model: kind 4 saved cards, 5 offers, 6 payment options,
 * 17 an OTP read from an SMS, 21 (and any other) the send-OTP answer. An error goes to the snackbar.
 */
class GvQuickPayCallback(val viewModel: CheckoutViewModel, val kind: Int) : (Any?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Any?) {
        if (result is ErrorResponse) {
            viewModel.snackBarEvent.value = Event(result.errorMessage)
            return
        }
        when (kind) {
            4 -> viewModel.savedCards.value = result as List<SavedCardOption>
            5 -> viewModel.offerDetails.value = result as FetchOfferDetails
            6 -> viewModel.paymentOptions.value = result as List<PaymentOption>
            17 -> viewModel.otpText.value = Editable.Factory.getInstance().newEditable(result as String)
            else -> viewModel.onOtpSent(result)
        }
    }
}
