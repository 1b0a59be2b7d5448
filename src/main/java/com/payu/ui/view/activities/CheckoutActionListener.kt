/*
 * Handles clicks on CheckoutActivity, with the action chosen by the kind given at construction.
 * The branches cover dismissing the bottom sheet, sending an OTP to the entered phone number,
 * clearing the phone field, changing the number, logging in and out, and going back or cancelling
 * checkout. Each branch reads and writes the activity's views and its nullable viewModel, so work
 * that needs the view model is skipped when it is null. Most branches log an analytics or Kibana
 * event before or after acting.
 */
package com.payu.ui.view.activities

import android.text.Editable
import android.view.View
import com.payu.base.models.GlobalVaultAPIsCommand
import com.payu.commonui.utils.CommonUIViewUtils
import com.payu.otpparser.OtpParser
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.OfferFilterManager
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.CPCallbackType
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.GvQuickPayCallback

/**
 * Any kind not listed in onClick falls into the else branch, which handles cancelling the
 * OTP-verify sheet.
 */
class CheckoutActionListener(activity: CheckoutActivity, kind: Int) :
    View.OnClickListener {
    val activity: CheckoutActivity
    val kind: Int

    init {
        this.activity = activity
        this.kind = kind
    }

    
    override fun onClick(v: View) {
        when (this.kind) {
            1 -> activity.dismissBottomSheet(false)
            // An invalid number shows an error and sends no request; a valid one logs the event,
            // resets OTP state, asks for an OTP and updates the description text.
            2 -> if (Utils.isValidPhoneNumber(activity.phoneNumber)) {
                val map = hashMapOf<String, Any>("CTA type" to "Action")
                AnalyticsUtils.logData(
                    activity.baseContext,
                    "OTP authentication Initiated",
                    map,
                )
                AnalyticsUtils.logKibanaInfoEvent(
                    activity,
                    "login_bottom_sheet_send_otp_clicked",
                    userIdentifier = activity.viewModel?.getUserIdentifier(),
                )
                val viewModel = activity.viewModel
                if (viewModel != null) {
                    val phoneNumber = activity.phoneNumber
                    // The previous response and retry count are cleared before the new send, so
                    // state from an earlier attempt does not carry over.
                    viewModel.otpResponse = null
                    viewModel.otpRetryCount = 0
                    viewModel.mobileNumber = phoneNumber
                    val params = hashMapOf("mobileNumber" to phoneNumber)
                    // If getApiLayer returns null, no OTP request is made, but the description
                    // text below is still updated.
                    SdkUiInitializer.getApiLayer()
                        ?.fetchQuickPay(GlobalVaultAPIsCommand.SEND_OTP, params, GvQuickPayCallback(viewModel, 21))
                }

                activity.otpDescriptionTextView?.setText(
                    activity.applicationContext?.getString(
                        R.string.payu_otp_description,
                        activity.phoneNumber,
                    ),
                )
            } else {
                activity.phoneErrorTextView?.setVisibility(View.VISIBLE)
                activity.phoneErrorTextView?.setText(
                    activity.applicationContext?.getString(
                        R.string.payu_phone_number_invalid,
                    ),
                )
            }

            4 -> {
                // Clears the stored number first, so the field is reset from that empty value,
                // then hides the clear icon.
                activity.phoneNumber = ""
                activity.phoneNumberField?.setText(Editable.Factory.getInstance().newEditable(activity.phoneNumber))
                activity.clearPhoneImageView?.setVisibility(View.GONE)
            }

            // Kinds 8 and 9 only dismiss the dialog, without touching the bottom sheet through the
            // activity.
            8, 9 -> activity.bottomSheetDialog?.dismiss()
            10 -> {
                AnalyticsUtils.logKibanaInfoEvent(
                    activity,
                    "login_change_phone_number_clicked",
                    userIdentifier = activity.viewModel?.getUserIdentifier(),
                )
                activity.dismissBottomSheet(false)
                // The OTP state is reset before the parser is replaced.
                activity.viewModel?.resetOtpState()

                val viewModel = activity.viewModel
                if (viewModel != null) {
                    // The instance returned by getInstance is torn down with lifeCycleOnDestroy;
                    // getInstance is then called again and its result is stored on the view model.
                    if (OtpParser.getInstance(activity) != null) {
                        OtpParser.getInstance(activity).lifeCycleOnDestroy()
                    }
                    viewModel.otpParser = OtpParser.getInstance(activity)
                }
            }

            11 -> {
                AnalyticsUtils.logKibanaInfoEvent(
                    activity,
                    "logout_clicked",
                    userIdentifier = activity.viewModel?.getUserIdentifier(),
                )
                // Logout is requested before the sheet is dismissed.
                activity.viewModel?.logout()

                activity.dismissBottomSheet(false)
            }

            12 -> {
                activity.viewModel?.loginClicked?.setValue(true)
                activity.dismissBottomSheet(false)
            }

            13 -> {
                val viewModel = activity.viewModel
                if (viewModel != null) {
                    // The back press logs its event with false, while kind 14 closes checkout and
                    // logs with true.
                    viewModel.backPressed.setValue(true)
                    AnalyticsUtils.logBackButtonClickEvent(
                        viewModel.application,
                        "Checkout Back Button",
                        "L1 Checkout Screen",
                        false,
                    )
                }
            }

            14 -> {
                val viewModel = activity.viewModel
                if (viewModel != null) {
                    val stack = activity.backstack
                    ViewUtils.dismissSnackBar()
                    // Guarded so that a null or empty back stack is skipped rather than popped.
                    if (stack != null && !stack.isEmpty()) {
                        stack.pop()
                    }
                    AnalyticsUtils.logCPCallbackEventKibana(viewModel.application, CPCallbackType.Cancel)
                    // The merchant listener is told of the cancel before closeCheckout is set and
                    // the offer filter data is reset.
                    SdkUiInitializer.getCheckoutProListener()?.onPaymentCancel(false)
                    viewModel.closeCheckout.setValue(true)
                    OfferFilterManager.resetOfferFilterData()
                    AnalyticsUtils.logBackButtonClickEvent(
                        viewModel.application,
                        "Checkout Back Button",
                        "L1 Checkout Screen",
                        true,
                    )
                }
            }

            3 -> {
                activity.dismissBottomSheet(false)
                // The skip event is logged with an empty attribute map.
                val value = HashMap<String, Any>()
                AnalyticsUtils.logData(
                    activity.baseContext,
                    "OTP authentication Skip",
                    value,
                )
                AnalyticsUtils.logKibanaInfoEvent(
                    activity,
                    "login_bottom_sheet_cancelled",
                    userIdentifier = activity.viewModel?.getUserIdentifier(),
                )
            }

            // These kinds, like kind 1, only dismiss the sheet and log nothing.
            0, 5, 6, 7 -> activity.dismissBottomSheet(false)
            else -> {
                AnalyticsUtils.logKibanaInfoEvent(
                    activity,
                    "login_verify_otp_bottom_sheet_cancelled",
                    userIdentifier = activity.viewModel?.getUserIdentifier(),
                )
                // Only this branch dismisses with true, and it also turns layout security off for
                // the activity.
                activity.dismissBottomSheet(true)
                CommonUIViewUtils.updateLayoutSecurity(activity, false)
            }
        }
    }
}
