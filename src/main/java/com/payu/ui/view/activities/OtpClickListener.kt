/*
 * Handles the OTP buttons on CheckoutActivity: action 0 verifies the typed code and any other
 * action resends it. A non-null callback switches both paths from the activity's phoneNumber to
 * the view model's linkedPhoneNumber and is passed on to verifyOtp.
 */
package com.payu.ui.view.activities

import android.view.View

import com.payu.commonui.utils.CommonUIViewUtils
import com.payu.ui.R
import com.payu.ui.model.utils.AnalyticsUtils

class OtpClickListener(val activity: CheckoutActivity , val callback: (() -> Unit)?,val action: Int): View.OnClickListener {
    override fun onClick(view: View?) {
        when(action){
            0 -> {
                AnalyticsUtils.logKibanaInfoEvent(activity,"login_verify_otp_button_clicked", ctaPage = activity.viewModel?.ctaPageName())
                activity.otpMessageView?.text = ""
                // The activity's one watcher is attached once, however often verify is tapped.
                activity.otpEditText.removeTextChangedListener(activity.otpErrorWatcher)
                activity.otpEditText.addTextChangedListener(activity.otpErrorWatcher)
                // Only a code of exactly 6 characters is sent; 5 or 7 characters leave the input
                // in place and show the invalid-OTP message instead.
                if (activity.otpEditText.text.length == 6) {
                    activity.verifyingGroup?.visibility = View.VISIBLE
                    activity.otpInputGroup?.visibility = View.GONE
                    activity.otpErrorView?.text = ""
                    if (callback == null) {
                        // Without a callback the activity's phoneNumber is used and null is passed
                        // as the callback.
                        activity.viewModel?.verifyOtp(activity.otpVerifyFlag, activity.phoneNumber, activity.otpEditText?.text.toString(), null)
                    } else {
                        activity.viewModel?.let { viewModel ->
                            val otp = activity.otpEditText?.text.toString()
                            // With a callback, nothing is sent if the view model has no
                            // linkedPhoneNumber.
                            viewModel.linkedPhoneNumber?.let { viewModel.verifyOtp(activity.otpVerifyFlag, it, otp, callback) }
                        }
                    }
                    CommonUIViewUtils.updateLayoutSecurity(activity,false)
                } else activity.otpErrorView?.text = activity.applicationContext?.getString(R.string.payu_otp_invalid)
            }
            else -> {
                AnalyticsUtils.logKibanaInfoEvent(activity,"login_resend_otp_button_clicked", ctaPage = activity.viewModel?.ctaPageName())
                activity.otpMessageView?.text = ""
                // The resend label switches to the resending text before the view model call.
                activity.resendOtpText?.text = activity.getApplicationContext()?.getString(R.string.payu_resending_otp)
                if (callback == null) {
                    activity.viewModel?.resendOtp(activity.phoneNumber)
                } else {
                    activity.viewModel?.let { viewModel ->
                        viewModel.linkedPhoneNumber?.let { viewModel.resendOtp(it) }
                    }
                }
                activity.apply {
                    val analyticsValues = HashMap<String, Any>()
                    // Logged with an empty values map, so only the event name is recorded.
                    AnalyticsUtils.logData(this.baseContext, "OTP authentication Resend Clicked", analyticsValues)
                    AnalyticsUtils.logEventNameForKibana(
                        this.baseContext,
                        "OTP authentication Resend Clicked"
                    )
                }
            }
        }
    }
}
