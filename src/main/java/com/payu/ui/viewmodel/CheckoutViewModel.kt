/*
 * Keeps the checkout's state in LiveData streams that the activity observes, and runs the
 * phone-number OTP login through SdkUiInitializer.apiLayer, doing nothing wherever that layer is
 * null. A send-OTP answer comes back through a GvQuickPayCallback into onOtpSent. That call posts
 * verify data while otpRetryCount is zero and starts a one-second countdown on a main-looper
 * handler. verifyOtp stores the returned token and hides the OTP layout, while resetOtpState,
 * stopOtp and onCleared each clear every pending post on that shared handler. As the api layer's
 * transaction listener, it turns next states into a fragment model or into progress and close
 * signals, and errors into the error stream.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.BaseTransactionListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.GlobalVaultAPIsCommand
import com.payu.base.models.ImageDetails
import com.payu.base.models.InternalConfig
import com.payu.base.models.PayUVerifyOtpData
import com.payu.base.models.PaymentModel
import com.payu.base.models.PaymentOption
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.otpparser.OtpParser
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.BottomSheetManager
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.models.SnackBarModel
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.Utils
import java.security.MessageDigest

/** The checkout's state; each stream is shown by the observer branch named beside it. */
class CheckoutViewModel(@JvmField val application: Application) : AndroidViewModel(application),
    OnFetchImageListener, BaseTransactionListener {
    /**
     * Source of the amount and productInfo that getCurrentHash digests; while this is null there
     * is no hash.
     */
    var bundleParams: Bundle? = null
    val lastUpdate = MutableLiveData<Long>()
    var isNewCard = true
    /**
     * getUserIdentifier prefers this over the stored token, and the OTP description includes it;
     * resendOtp overwrites it and logout leaves it as is.
     */
    var mobileNumber: String? = null
    /**
     * Set after a successful verifyOtp and cleared by logout.
     */
    var linkedPhoneNumber: String? = null
    var merchantId: String? = null
    var otpResponse: Any? = null
    /**
     * Counts resends; onOtpSent posts the verify data only while this is zero, and resetOtpState
     * puts it back to zero.
     */
    var otpRetryCount = 0
    var otpParser: OtpParser? = null
    var selectedPaymentOption: PaymentOption? = null
    /**
     * One handler drives the resend countdown; removeCallbacksAndMessages(null) drops every post
     * it holds, so each call that clears it ends the countdown.
     */
    private val handler = Handler(Looper.getMainLooper())

    val paymentOptions = MutableLiveData<List<PaymentOption>>()
    val savedCards = MutableLiveData<List<SavedCardOption>>()
    val otpError = MutableLiveData<String>()
    val loginClicked = MutableLiveData<Boolean>()
    val otpAuthCompleted = MutableLiveData<Boolean>()
    val gvQuickPayRequested = MutableLiveData<Boolean>()
    @JvmField
    val layoutToShow = MutableLiveData<Pair<Int, BottomSheetManager?>>()
    @JvmField
    val isPhoneNumberValid = MutableLiveData<Boolean>()

    // CheckoutObserver branches 0-29
    val fragmentModel = MutableLiveData<FragmentModel>()
    /**
     * Wrapped in Event so that each show or hide is acted on once, even when an observer attaches
     * again.
     */
    val showProgressDialog = MutableLiveData<Event<Boolean>>()
    val backPressed = MutableLiveData<Boolean>()
    val error = MutableLiveData<ErrorResponse>()
    val closeCheckout = MutableLiveData<Boolean>()
    val hidePayCta = MutableLiveData<Boolean>()
    val _shouldDisplayActionBar = MutableLiveData<Boolean>()
    val expandAppBar = MutableLiveData<Boolean>()
    val hideKeyboard = MutableLiveData<Boolean>()
    val popBackStack = MutableLiveData<Boolean>()
    val clearBackStack = MutableLiveData<Boolean>()
    /**
     * GvQuickPayCallback posts every api error message here, one Event per error.
     */
    val snackBarEvent = MutableLiveData<Event<Any?>>()
    val snackBarModel = MutableLiveData<SnackBarModel>()
    val refreshSavedCards = MutableLiveData<Boolean>()
    val savedCardSheet = MutableLiveData<SavedCardOption>()
    val sodexoCardSheet = MutableLiveData<SodexoCardOption>()
    val showNetBankingSheet = MutableLiveData<Boolean>()
    val showCodSheet = MutableLiveData<Boolean>()
    val showGooglePaySheet = MutableLiveData<Boolean>()
    val showCardSheet = MutableLiveData<Boolean>()
    val bankSheetOption = MutableLiveData<PaymentOption>()
    val inputMaxLength = MutableLiveData<Int>()
    val cardNumberText = MutableLiveData<String>()
    val payButtonEnabled = MutableLiveData<Boolean>()
    val toolTip = MutableLiveData<ToolTipModel>()
    val showToolTip = MutableLiveData<Boolean>()
    val linkSuccess = MutableLiveData<Boolean>()
    val linkMessage = MutableLiveData<String>()
    val linkStatus = MutableLiveData<Boolean>()
    val offerDetails = MutableLiveData<FetchOfferDetails>()

    // CheckoutObserver3 branches 0-27
    val receivedText = MutableLiveData<String>()
    val title = MutableLiveData<String>()
    val showHeader = MutableLiveData<Boolean>()
    val showOtpLayout = MutableLiveData<Boolean>()
    val otpLayoutUpdate = MutableLiveData<Boolean>()
    /**
     * Seconds left before a resend, set from 45 down to 0 at one step per second.
     */
    val resendCounter = MutableLiveData<Int>()
    val statusText = MutableLiveData<String>()
    val progress = MutableLiveData<Int>()
    val otpVerified = MutableLiveData<Boolean>()
    val message = MutableLiveData<String>()
    val hideHeaderInfo = MutableLiveData<Boolean>()
    val hideOtpLayout = MutableLiveData<Boolean>()
    val merchantLogo = MutableLiveData<ImageDetails>()
    val notice = MutableLiveData<String>()
    /**
     * True when an offer was already picked at the moment an option is selected.
     */
    val payableAmountRefresh = MutableLiveData<Boolean>()
    val selectedOption = MutableLiveData<PaymentOption>()
    /**
     * Filled when GvQuickPayCallback of kind 17 delivers an OTP read from an SMS.
     */
    val otpText = MutableLiveData<Editable>()
    val dismissActiveSheet = MutableLiveData<Boolean>()
    val verifyOtpData = MutableLiveData<Event<PayUVerifyOtpData>>()
    val couponError = MutableLiveData<Event<Pair<Boolean, String?>>>()
    val flagEvent = MutableLiveData<Event<Boolean>>()
    val activeSheet = MutableLiveData<BottomSheetDialogFragment>()
    val secondarySheet = MutableLiveData<Pair<Int, Boolean>>()
    val l1Sheet = MutableLiveData<Pair<Int, Any?>>()
    val overlay = MutableLiveData<Event<Boolean>>()
    val showProgress = MutableLiveData<Boolean>()

    // CheckoutObserver2 branches 0 and 2
    val hideToolTip = MutableLiveData<Boolean>()
    val clearPaymentOption = MutableLiveData<Boolean>()

    /**
     * A null otpAuthCompleted counts as not logged in, so this gives the login sheet name.
     */
    fun ctaPageName(): String = if (otpAuthCompleted.value == true) "L1 Checkout Screen" else "Login Bottom Sheet"

    /**
     * When no number was entered, falls back to the second element of the pair that Utils returns
     * for the stored token.
     */
    fun getUserIdentifier(): String? = mobileNumber ?: Utils.getGlobalVaultStoredUserToken(application).second

    /** Identifies this payment request: SHA-256 of its amount and product. */
    fun getCurrentHash(): String? = bundleParams?.let { bundle ->
        MessageDigest.getInstance("SHA-256")
            .digest("${bundle.getString("amount")}|${bundle.getString("productInfo")}".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Gives the same value as getCurrentHash. For amount "750" and productInfo "Coffee beans", it
     * is the 64-character lowercase hex SHA-256 of "750|Coffee beans"; a missing key enters the
     * text as "null".
     */
    fun currentOfferRequest(): String? = getCurrentHash()

    /**
     * The answer lands in offerDetails through callback kind 5; an error goes to the snackbar
     * instead.
     */
    fun updateOffers(hash: String?) {
        SdkUiInitializer.apiLayer?.fetchOfferDetails(true, hash, GvQuickPayCallback(this, 5))
    }

    /**
     * Keeps selectedPaymentOption and the selectedOption stream in step, and sets the global
     * selection flag before observers react.
     */
    fun selectPaymentOption(option: PaymentOption) {
        InternalConfig.isPaymentOptionSelected = true
        selectedPaymentOption = option
        selectedOption.value = option
        payableAmountRefresh.value = InternalConfig.selectedOfferInfo != null
    }

    fun makePayment(option: PaymentOption) {
        SdkUiInitializer.apiLayer?.makePayment(option)
    }

    /**
     * Callback kind 21 routes the answer to onOtpSent; an ErrorResponse goes to the snackbar and
     * starts no countdown.
     */
    private fun sendOtp(phoneNumber: String?) {
        SdkUiInitializer.apiLayer?.fetchQuickPay(
            GlobalVaultAPIsCommand.SEND_OTP, hashMapOf("mobileNumber" to phoneNumber), GvQuickPayCallback(this, 21)
        )
    }

    /** The backend sent an OTP: the verify layout opens and the resend counter starts. */
    fun onOtpSent(response: Any?) {
        otpResponse = response
        // A resend keeps the open layout and its verify action.
        if (otpRetryCount == 0) verifyOtpData.value = Event(
            PayUVerifyOtpData(application.getString(R.string.payu_otp_description, mobileNumber), null)
        )
        // Every answer, first or resent, restarts the countdown at RESEND_SECONDS.
        startResendCounter(RESEND_SECONDS)
    }

    /**
     * Counts down by posting itself again after 1000 ms with one less. Starting at 45, it posts
     * 45, then 44 a second later, and so on until it posts 0 and schedules no further tick.
     */
    private fun startResendCounter(seconds: Int) {
        // Cancels any chain already running, so a resend in the middle of a count restarts from 45
        // instead of leaving two countdowns posting values in turn.
        handler.removeCallbacksAndMessages(null)
        resendCounter.value = seconds
        if (seconds > 0) handler.postDelayed({ startResendCounter(seconds - 1) }, 1000)
    }

    fun resendOtp(phoneNumber: String?) {
        // The count goes up before sending, so the answer to this request already sees a non-zero
        // count and leaves the open layout alone.
        otpRetryCount++
        mobileNumber = phoneNumber
        sendOtp(phoneNumber)
    }

    /** Back to entering a phone number. */
    fun resetOtpState() {
        otpResponse = null
        otpRetryCount = 0
        // Cancels the countdown and the auto-read before observers switch back to the phone-number
        // input.
        stopOtp()
        hideOtpLayout.value = true
        loginClicked.value = true
    }

    /** Stops the resend counter and the OTP auto-read. */
    fun stopOtp() {
        handler.removeCallbacksAndMessages(null)
        // With no parser attached, only the countdown stops.
        otpParser?.stopListening()
    }

    /** Checks the OTP; a login ([isLogin]) then loads the user's saved cards. */
    fun verifyOtp(isLogin: Boolean, phoneNumber: String?, otp: String, callback: (() -> Unit)?) {
        // Sends the number and the OTP; the lambda receives either an ErrorResponse or the user
        // token.
        SdkUiInitializer.apiLayer?.fetchQuickPay(
            GlobalVaultAPIsCommand.VERIFY_OTP, hashMapOf("mobileNumber" to phoneNumber, "otp" to otp)
        ) { result ->
            if (result is ErrorResponse) {
                // A wrong OTP keeps the layout, the countdown and the parser running, so the user
                // can retry.
                otpError.value = result.errorMessage
            } else {
                // Any result that is not an error is cast to the token String and stored with the
                // number it belongs to.
                Utils.storeGlobalVaultUserToken(application, result as String, phoneNumber)
                linkedPhoneNumber = phoneNumber
                stopOtp()
                hideOtpLayout.value = true
                // otpVerified is posted only for a login; in either case the callback runs last,
                // after the layout is hidden.
                if (isLogin) otpVerified.value = true
                callback?.invoke()
            }
        }
    }

    fun logout() {
        // Storing null for both token and number removes the login that getUserIdentifier falls
        // back on.
        Utils.storeGlobalVaultUserToken(application, null, null)
        linkedPhoneNumber = null
        otpAuthCompleted.value = false
        savedCards.value = emptyList()
    }

    override fun onImageGenerated(details: ImageDetails?) {
        // A null result is ignored, so the last logo stays shown.
        details?.let { merchantLogo.value = it }
    }

    override fun loadNextState(fragment: Fragment) {
        fragmentModel.value = FragmentModel(fragment, fragment.javaClass.simpleName, true)
    }

    /** A payment under way shows the progress dialog; its answer hides it and closes the checkout. */
    override fun loadNextState(paymentModel: PaymentModel) {
        // A PaymentModel without a response shows the dialog; one with a response hides the dialog
        // first and then closes the checkout.
        showProgressDialog.value = Event(paymentModel.paymentResponse == null)
        if (paymentModel.paymentResponse != null) closeCheckout.value = true
    }

    override fun onError(errorResponse: ErrorResponse) {
        error.value = errorResponse
    }

    /**
     * Drops the pending countdown tick so it cannot post to streams after the model is gone.
     */
    override fun onCleared() {
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        /**
         * Starting value of the resend countdown, in seconds at one tick per 1000 ms.
         */
        const val RESEND_SECONDS = 45
    }
}
