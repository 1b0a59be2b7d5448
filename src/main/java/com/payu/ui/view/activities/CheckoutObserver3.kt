/*
 * Routes many unrelated checkout LiveData updates through one Observer class, where the
 * constructor's branch index picks which case of onChanged runs and what type the incoming value
 * is cast to. Each case writes into views or fields of the CheckoutActivity it holds, and several
 * also read SdkUiInitializer.apiLayer config or call into the activity's view model. The cases
 * share activity state such as bottomSheet, activeBottomSheet, bottomSheetId,
 * selectedPaymentOption and the view model's otpParser, so what one case stores or dismisses is
 * what another case later reads or replaces. Because the cast depends on branch, each instance
 * must observe a source whose value type matches its branch, or the cast fails at runtime.
 */
package com.payu.ui.view.activities

import android.graphics.Color
import android.text.Editable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.base.models.BottomSheetType
import com.payu.base.models.ImageDetails
import com.payu.base.models.InternalConfig
import com.payu.base.models.PayUVerifyOtpData
import com.payu.base.models.PaymentOption
import com.payu.otpparser.OtpParser
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.managers.BottomSheetManager
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.HexColorValidator
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.viewmodel.Event
import com.payu.ui.viewmodel.GvQuickPayCallback

/**
 * Observer shared by several [CheckoutActivity] LiveData sources; [branch] selects the handler.
 */
class CheckoutObserver3(val activity: CheckoutActivity, val branch: Int) : Observer<Any> {

    /**
     * Cases that cast with a non-null type (Boolean, Int, Event, Pair, ImageDetails) fail on null
     * data, while the String?, Editable?, PaymentOption? and BottomSheetDialogFragment? cases
     * accept null; any branch outside 0 to 26, including negatives, falls into the final progress
     * case.
     */
    override fun onChanged(data: Any?) {
        when (branch) {
            0 -> {
                // A null value is ignored, so receivedText keeps whatever it held before.
                val it = data as String?
                if (it != null) {
                    activity.receivedText = it
                }
            }
            1 -> {
                // Null is passed straight to the TextView, which then shows empty text.
                val it = data as String?
                activity.titleText?.text = it
            }
            2 -> {
                // A null or false flag skips only the back-arrow and header-visibility block; the
                // colouring below still runs for every value.
                val it = data as Boolean?
                if (it != null) {
                    if (it) {
                        // The arrow drawable is tinted with the configured baseTextColor, falling
                        // back to the resource colour, before it becomes the up indicator, so it
                        // matches the header text.
                        val backArrow = activity.resources.getDrawable(R.drawable.payu_left_arrow)
                        ViewUtils.updateSVGColor(
                            activity,
                            backArrow,
                            SdkUiInitializer.apiLayer?.config?.baseTextColor,
                            R.color.one_payu_baseTextColor
                        )
                        activity.supportActionBar?.setHomeAsUpIndicator(backArrow)
                        activity.headerTitleText.visibility = View.VISIBLE
                        activity.titleText.visibility = View.VISIBLE
                        activity.headerView.visibility = View.VISIBLE
                        activity.headerIcon?.visibility = View.VISIBLE
                    }
                }
                // The header layout is shown whatever the flag was.
                activity.headerLayout?.visibility = View.VISIBLE

                ViewUtils.updateBackgroundColor(
                    activity,
                    activity.headerLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )

                ViewUtils.updateBackgroundColor(
                    activity,
                    activity.secondaryHeaderLayout,
                    SdkUiInitializer.apiLayer?.config?.primaryColor,
                    R.color.one_payu_colorPrimary
                )

                // Three outcomes: a non-empty value that HexColorValidator accepts is parsed and
                // applied; a non-empty value it rejects, or an empty or missing one, applies the
                // resource default instead.
                if (SdkUiInitializer.apiLayer?.config?.primaryColorDark?.isNotEmpty() == true) {
                    if (HexColorValidator.validate(SdkUiInitializer.apiLayer?.config?.primaryColorDark)) {
                        activity.applyPrimaryDarkColor(
                            Color.parseColor(
                                SdkUiInitializer
                                    .apiLayer?.config?.primaryColorDark
                            )
                        )
                    } else {
                        activity.applyPrimaryDarkColor(
                            activity.resources.getColor(
                                R.color.one_payu_colorPrimaryDark
                            )
                        )
                    }
                } else {
                    activity.applyPrimaryDarkColor(
                        activity.resources.getColor(
                            R.color.one_payu_colorPrimaryDark
                        )
                    )
                }

                // merchant logo
                if (SdkUiInitializer.apiLayer?.config?.merchantLogoUrl?.isNotEmpty() == true) {
                    // The logo is only requested here, through apiLayer with the view model passed
                    // in; nothing in this case sets an image, and no request is made when
                    // viewModel is null.
                    SdkUiInitializer
                        .apiLayer?.config?.merchantLogoUrl?.let { imageUrl ->
                            activity.viewModel?.let { checkoutViewModel ->
                                SdkUiInitializer
                                    .apiLayer?.getBitmapImageFormURL(
                                    imageUrl,
                                    checkoutViewModel
                                )
                            }
                        }
                }

                // All header text and icon recolouring depends on baseTextColor being non-empty;
                // otherwise these views keep their current colours, except the back arrow tinted
                // above.
                if (SdkUiInitializer.apiLayer?.config?.baseTextColor?.isNotEmpty() == true) {
                    ViewUtils.updateTextColor(
                        activity,
                        activity.headerTitleText,
                        SdkUiInitializer.apiLayer?.config?.baseTextColor,
                        R.color.one_payu_baseTextColor
                    )
                    ViewUtils.updateTextColor(
                        activity,
                        activity.secondaryTitleText,
                        SdkUiInitializer.apiLayer?.config?.baseTextColor,
                        R.color.one_payu_baseTextColor
                    )
                    activity.secondaryHeaderIcon?.let { view ->
                        ViewUtils.updateSVGColor(
                            activity,
                            view,
                            SdkUiInitializer.apiLayer?.config?.baseTextColor,
                            R.color.one_payu_baseTextColor
                        )
                    }
                    activity.headerIcon?.let { view ->
                        ViewUtils.updateSVGColor(
                            activity,
                            view,
                            SdkUiInitializer.apiLayer?.config?.baseTextColor,
                            R.color.one_payu_baseTextColor
                        )
                    }
                    ViewUtils.updateTextColor(
                        activity,
                        activity.titleText,
                        SdkUiInitializer.apiLayer?.config?.baseTextColor,
                        R.color.one_payu_baseTextColor
                    )
                    ViewUtils.updateTextColor(
                        activity,
                        activity.subtitleText,
                        SdkUiInitializer.apiLayer?.config?.baseTextColor,
                        R.color.one_payu_baseTextColor
                    )
                    ViewUtils.updateTextColor(
                        activity,
                        activity.headerInfoView,
                        SdkUiInitializer.apiLayer?.config?.baseTextColor,
                        R.color.one_payu_baseTextColor
                    )
                    activity.subtitleIcon?.let { view ->
                        ViewUtils.updateSVGColor(
                            activity,
                            view,
                            SdkUiInitializer.apiLayer?.config?.baseTextColor,
                            R.color.one_payu_baseTextColor
                        )
                    }
                    activity.trailingHeaderIcon?.let { view ->
                        ViewUtils.updateSVGColor(
                            activity,
                            view,
                            SdkUiInitializer
                                .apiLayer?.config?.baseTextColor,
                            R.color.one_payu_baseTextColor
                        )
                    }
                }
            }
            3 -> {
                // Only true shows the OTP layout; false changes nothing here, since hiding is done
                // by case 11.
                val it = data as Boolean
                if (it) activity.showOtpLayout(activity.otpLayout)
            }
            4 -> {
                val it = data as Boolean
                // The third argument is null here, unlike case 19, which passes the
                // postVerifyAction of the verify data.
                activity.updateOtpLayout(it, activity.otpLayout, null)
                // Listening is stopped before it starts again, so a session left from an earlier
                // call is ended before a new callback is registered; nothing happens when the view
                // model or its otpParser is null.
                activity.viewModel?.let { checkoutViewModel ->
                    checkoutViewModel.otpParser?.stopListening()
                    checkoutViewModel.otpParser
                        ?.startListening(GvQuickPayCallback(checkoutViewModel, 17))
                }
            }
            5 -> {
                // The value is a countdown; for example 40 shows the counter text with "40", makes
                // resend unclickable and grey, and, with an empty OTP field, sets the reading hint
                // with 25 and shows otpReadingView.
                val it = data as Int
                // Values of 1 or less re-enable resend and colour it with the configured primary
                // colour, falling back to the resource.
                if (it > 1) {
                    activity.resendOtpText?.text =
                        activity.applicationContext?.getString(R.string.payu_resend_otp_counter, "$it")
                    activity.resendOtpText?.isClickable = false
                    activity.resendOtpText?.setTextColor(activity.baseContext.getColor(R.color.payu_color_7b7b7b))
                } else {
                    activity.resendOtpText?.isClickable = true
                    activity.resendOtpText?.text = activity.applicationContext?.getString(R.string.payu_resend_otp)
                    ViewUtils.updateTextColor(
                        activity,
                        activity.resendOtpText,
                        SdkUiInitializer.apiLayer?.config?.primaryColor,
                        R.color.one_payu_colorPrimary
                    )
                }

                // The reading hint needs both a value above 15 and an empty OTP field; at 16 the
                // hint shows 1, while at 15, or once the user has typed anything, the plain
                // enter-OTP hint returns and the reading view is hidden.
                if (it > 15 && activity.otpEditText?.text?.isEmpty() == true) {
                    activity.otpEditText?.hint = activity.applicationContext?.getString(
                        R.string.payu_reading_otp_timer,
                        "${it.minus(15)}"
                    )
                    activity.otpReadingView?.visibility = View.VISIBLE
                } else {
                    activity.otpEditText?.hint = activity.applicationContext?.getString(R.string.payu_enter_otp)
                    activity.otpReadingView?.visibility = View.GONE
                }
            }
            6 -> {
                val it = data as String?
                activity.statusText?.text = it
            }
            7 -> {
                val it = data as Int
                // The Int is applied directly as the progress bar's progress.
                activity.progressBar?.progress = it
            }
            8 -> {
                // The observed value is never read; any change logs completion to both analytics
                // calls and, if a view model exists, starts the quick-pay fetch.
                AnalyticsUtils.logOtpSubmission(
                    activity.baseContext,
                    "OTP Authentication Final Status",
                    "Completed"
                )
                AnalyticsUtils.logOtpSubmissionForKibana(
                    activity.baseContext,
                    "OTP Authentication Final Status",
                    "Completed"
                )

                activity.viewModel?.let { checkoutViewModel ->
                    val onetapuserToken =
                        Utils.getGlobalVaultStoredUserToken(activity.baseContext)
                    // Both view-model flags are set to true before the fetch request is issued.
                    checkoutViewModel.otpAuthCompleted.value = true
                    checkoutViewModel.gvQuickPayRequested.value = true
                    val innerMap: HashMap<String, String?> = HashMap()
                    innerMap["userToken"] = onetapuserToken.first ?: ""
                    innerMap["merchantid"] = checkoutViewModel.merchantId
                    innerMap["mobileNumber"] = onetapuserToken.second ?: ""
                    SdkUiInitializer
                        .apiLayer?.fetchGvQuickPay(
                            innerMap,
                            true,
                            GvQuickPayCallback(checkoutViewModel, 4)
                        )
                }
            }
            9 -> {
                // Showing a message also hides alternateGroup, so the two groups are never left
                // visible together by this case.
                val it = data as String?
                activity.messageText?.text = it
                activity.messageGroup?.visibility = View.VISIBLE
                activity.alternateGroup?.visibility = View.GONE
            }
            10 -> {
                // The flag is inverted: true hides headerInfoView and false shows it.
                val it = data as Boolean
                if (it) {
                    activity.headerInfoView?.visibility = View.GONE
                } else {
                    activity.headerInfoView?.visibility = View.VISIBLE
                }
            }
            11 -> {
                // Only true hides the OTP layout; false leaves it as it is.
                val it = data as Boolean
                if (it) {
                    activity.hideOtpLayout(activity.otpLayout)
                }
            }
            12 -> {
                val it = data as ImageDetails
                // The container is made visible first, then the image view is looked up by id on
                // each call and given the image details.
                activity.merchantLogoContainer?.visibility = View.VISIBLE
                ImageViewUtils.setImage(
                    activity.findViewById<ImageView>(R.id.img_merchant_logo),
                    it
                )
            }
            13 -> {
                val it = data as String?
                activity.noticeText?.text = it
                // The notice is made visible even when the text is null, which leaves it showing
                // empty.
                activity.noticeText?.visibility = View.VISIBLE
            }
            14 -> {
                // The incoming Boolean is used only in the fallback path below; when emiOfferInfo
                // exists, the coupon flag instead comes from whether an NCE instant discount is
                // present.
                val it = data as Boolean
                val internalConfig = InternalConfig
                // Worked example: amount "1000", NCE instant 100 and offer instant 50 give a total
                // of 150, a flag of true and a payable amount of 850; with no NCE instant value
                // the total is null, so the flag is false and 1000 is payable even if an offer
                // discount exists.
                internalConfig.emiOfferInfo?.let { emiOfferInfo ->
                    val offerTotalDiscount: Double? = emiOfferInfo.nceDiscount?.instant?.let { nceDiscount ->
                        nceDiscount + (emiOfferInfo.offerDiscount?.instant ?: 0.0)
                    }
                    val appliedCouponFlag: Boolean = offerTotalDiscount != null
                    val customerPayableAmount: Double? =
                        SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
                            ?.let { amount ->
                                amount - (offerTotalDiscount ?: 0.0)
                            }
                    activity.updatePayableAmount(activity.selectedPaymentOption, customerPayableAmount, appliedCouponFlag)
                } ?: run {
                    // With nothing selected and no offer info at all, offers are refreshed through
                    // the view model instead of recalculating the amount.
                    if (!internalConfig.isPaymentOptionSelected &&
                        internalConfig.userSelectedOfferInfo == null &&
                        internalConfig.selectedOfferInfo == null
                    ) {
                        activity.viewModel?.let { checkoutViewModel ->
                            checkoutViewModel.updateOffers(
                                checkoutViewModel.currentOfferRequest()
                            )
                        }
                    } else {
                        // Here the discount is totalInstantDiscount of selectedOfferInfo; for
                        // example, amount "500" with 20 gives 480, and no selected offer gives the
                        // full 500.
                        val customerPayableAmount: Double? =
                            SdkUiInitializer.apiLayer?.payUPaymentParams?.amount?.toDoubleOrNull()
                                ?.let { amount ->
                                    amount - (
                                        internalConfig.selectedOfferInfo?.totalInstantDiscount
                                            ?: 0.0
                                        )
                                }
                        activity.updatePayableAmount(activity.selectedPaymentOption, customerPayableAmount, it)
                    }
                }
            }
            15 -> {
                // Stored so that case 14 can pass it to updatePayableAmount.
                activity.selectedPaymentOption = data as PaymentOption?
            }
            16 -> {
                val it = data as Boolean
                // True enables the action button and false disables it, both through ViewUtils.
                if (it) {
                    ViewUtils.enableView(activity.actionButton)
                } else {
                    ViewUtils.disableView(activity.actionButton)
                }
            }
            17 -> {
                // The Editable is copied into the OTP field.
                val it = data as Editable?
                activity.otpEditText?.text = it
            }
            18 -> {
                // The sheet is dismissed and the reference cleared, so case 22 later has no stale
                // sheet to dismiss.
                activity.activeBottomSheet?.dismiss()
                activity.activeBottomSheet = null
            }
            19 -> {
                // Acts only when the event yields non-null content, and that content must be
                // PayUVerifyOtpData or the cast fails.
                val it = data as Event<*>
                (it.contentIfNotHandled as PayUVerifyOtpData?)?.let {
                    activity.showOtpLayout(activity.otpLayout)
                    activity.viewModel?.let { checkoutViewModel ->
                        if (OtpParser.getInstance(activity) != null) {
                            OtpParser.getInstance(activity)?.lifeCycleOnDestroy()
                        }
                        checkoutViewModel.otpParser = OtpParser.getInstance(activity)
                    }
                    // Unlike case 4, the post-verify action from the event is passed through to
                    // the layout update.
                    activity.updateOtpLayout(true, activity.otpLayout, it.postVerifyAction)
                    activity.verifyOtpDescText?.text = it.verifyOtpDesc
                    // Same stop-then-start order as case 4, now on the parser just stored.
                    activity.viewModel?.let { checkoutViewModel ->
                        checkoutViewModel.otpParser?.stopListening()
                        checkoutViewModel.otpParser
                            ?.startListening(GvQuickPayCallback(checkoutViewModel, 17))
                    }
                }
            }
            20 -> {
                // The content is expected to be a Pair of a Boolean and an optional message; when
                // first is false nothing changes, so any earlier error text stays.
                val it = data as Event<*>
                it.contentIfNotHandled?.let { content ->
                    content as Pair<*, *>
                    if (content.first as Boolean) {
                        activity.couponView?.findViewById<TextView>(R.id.tvCouponError)?.apply {
                            // A null message falls back to the invalid-coupon string.
                            this.text = content.second as String?
                                ?: activity.getString(R.string.this_coupon_is_invalid)
                        }
                    }
                }
            }
            21 -> {
                val it = data as Event<*>
                // Only content that is exactly true calls handleFlagEvent; false, null or already
                // handled content does nothing.
                if (it.contentIfNotHandled == true) {
                    activity.handleFlagEvent(true)
                }
            }
            22 -> {
                // The previous sheet is always dismissed first, so at most one active sheet is
                // shown; a null value just dismisses and leaves the field null without showing
                // anything.
                val it = data as BottomSheetDialogFragment?
                activity.activeBottomSheet?.dismiss()
                activity.activeBottomSheet = it
                activity.activeBottomSheet?.show(activity.supportFragmentManager, "bottomSheetFragment")
            }
            23 -> {
                // The pair holds a layout id and an optional BottomSheetManager; bottomSheetId is
                // recorded before the old sheet is dismissed and replaced.
                val (first, second) = data as Pair<*, *>
                activity.bottomSheetId = first as Int?
                activity.bottomSheet?.dismiss()
                // With a manager the sheet is built from the id and manager, otherwise from the id
                // alone.
                activity.bottomSheet = (second as BottomSheetManager?)?.let {
                    RoundedCornerBottomSheet.newInstance(
                        (first as Number).toInt(),
                        it
                    )
                } ?: RoundedCornerBottomSheet.newInstance((first as Number).toInt())
                activity.bottomSheet?.show(activity.supportFragmentManager, "bottomSheetFragment")
            }
            24 -> {
                val (first, second) = data as Pair<*, *>
                // While bottomSheetSuppressed is set, the whole request is dropped, including the
                // bottomSheetId update.
                if (!activity.bottomSheetSuppressed) {
                    activity.bottomSheetId = first as Int?
                    activity.secondaryBottomSheet = RoundedCornerBottomSheet.newInstance(
                        (first as Number).toInt(),
                        second as Boolean,
                    )
                    activity.secondaryBottomSheet?.show(activity.supportFragmentManager, "bottomSheetFragment")
                }
            }
            25 -> {
                // Only the id is read; the second element of the pair is ignored.
                val (first, _) = data as Pair<*, *>
                activity.bottomSheetId = first as Int?
                activity.bottomSheetType = BottomSheetType.L1_BOTTOM_SHEET
                activity.bottomSheet?.dismiss()
                activity.bottomSheet = RoundedCornerBottomSheet.newInstance((first as Number).toInt())
                activity.bottomSheet?.show(activity.supportFragmentManager, "bottomSheetFragment")
            }
            26 -> {
                val it = data as Event<*>
                // True content shows the overlay, and anything else, including already handled
                // content, hides it.
                if (it.contentIfNotHandled == true) {
                    activity.overlayView?.visibility = View.VISIBLE
                } else {
                    activity.overlayView?.visibility = View.GONE
                }
            }
            else -> {
                val it = data as Boolean
                // True shows progress via showProgress(true), and false calls hideProgress.
                if (it) {
                    activity.showProgress(true)
                } else {
                    activity.hideProgress()
                }
            }
        }
    }
}
