/*
 * Applies each observed value to a CheckoutActivity, with the constructor's type code picking how
 * the value is read and what it changes. onChanged casts the value to the payload its branch
 * expects and then swaps fragments, shows or hides views, moves the app bar, opens bottom sheets,
 * shows snack bars or finishes the activity. The fragment branches keep the activity's own
 * backstack list in step with the FragmentManager. Branch 15 assigns payNowButton,
 * savedCardBottomSheet and transparentView, and the button-state, tooltip and overlay branches
 * read those same fields.
 */
package com.payu.ui.view.activities

import android.text.InputFilter
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer

import com.payu.base.models.ErrorResponse
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.socketverification.socketclient.engineio.client.transports.CallbackAdapter
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.models.SnackBarModel
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.CPCallbackType
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.viewmodel.Event

/**
 * Holds the activity it drives and a fixed type code; any code outside 0 to 28 falls through to
 * the offer-details branch at the end.
 */
class CheckoutObserver(
    val activity: CheckoutActivity,
    val type: Int
) : Observer<Any?> {
    /**
     * Each branch casts data to its own payload type, so a value of another type, or null where
     * the cast is non-null, makes the cast throw before anything on screen changes.
     */
    override fun onChanged(data: Any?) {
        if (type == 0) {
            // The DynamicFragment tag layers the fragment into the dynamic_fragment container with
            // add, while every other tag swaps the main fragment_container with replace.
            val fragModel = data as FragmentModel
            activity.updateTrustBadge()
            if (fragModel.tag == "DynamicFragment") {
                activity.updateTrustBadge()
                val transaction = activity.supportFragmentManager.beginTransaction()
                activity.appBarMain?.setExpanded(false, true)
                activity.viewModel?._shouldDisplayActionBar?.value = true
                // Back handling undoes the fragment the same way it went in: an entry pushed with
                // addToBackStack is popped by its tag, inclusive, otherwise the fragment is
                // removed directly, and in both cases the model leaves the activity's backstack
                // list.
                fragModel.handleBackPress = {
                    val manager = activity.supportFragmentManager
                    if (fragModel.addToBackStack) manager.popBackStack(fragModel.tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    else manager.beginTransaction().remove(fragModel.fragment).commit()
                    activity.backstack.remove(fragModel)
                }
                activity.listContainer?.visibility = View.VISIBLE
                // The activity's list records the model next to the FragmentManager entry, and
                // handleBackPress and the pop and clear branches take it out again.
                activity.backstack.add(fragModel)
                // With addToBackStack the fragment itself gets no tag, but its back-stack entry is
                // named by the tag, which the pop in handleBackPress matches; without it the
                // fragment carries the tag instead.
                if (fragModel.addToBackStack) {
                    transaction.add(R.id.dynamic_fragment, fragModel.fragment)
                    transaction.addToBackStack(fragModel.tag)
                    transaction.commit()
                } else {
                    transaction.add(R.id.dynamic_fragment, fragModel.fragment, fragModel.tag)
                    transaction.commit()
                }
                // Runs the committed transaction at once instead of on a later pass, so the
                // visibility changes and trust-badge update after it run with the new fragment
                // already attached.
                activity.supportFragmentManager.executePendingTransactions()
                activity.offersView?.visibility = View.GONE
                activity.updateTrustBadge()
            } else {
                if (fragModel.tag == "PaymentOptionFragment") {
                    // Opening the payment options first removes every fragment the manager
                    // currently holds, each in its own transaction, before the replace below.
                    for (fragment in activity.supportFragmentManager.fragments) {
                        val transaction = activity.supportFragmentManager.beginTransaction()
                        transaction.remove(fragment)
                        transaction.commit()
                    }
                }
                val transaction = activity.supportFragmentManager.beginTransaction()
                activity.bottomButtons?.visibility = View.VISIBLE
                activity.listContainer?.visibility = View.GONE
                activity.backstack.add(fragModel)
                if (fragModel.addToBackStack) {
                    transaction.replace(R.id.fragment_container, fragModel.fragment)
                    transaction.addToBackStack(fragModel.tag)
                    transaction.commit()
                } else {
                    transaction.replace(R.id.fragment_container, fragModel.fragment, fragModel.tag)
                    transaction.commit()
                }
                activity.supportFragmentManager.executePendingTransactions()
                activity.updateTrustBadge()
            }
        }
        else if (type == 1) {
            // Only a content value of exactly true shows the progress dialog; any other value,
            // null included, hides it.
            val event = data as Event<*>
            if (event.contentIfNotHandled == true) {
                ViewUtils.showProgressDialog(this.activity)
            } else {
                ViewUtils.hideProgressDialog()
            }
        }
        else if (type == 2) {
            val goBack = data as Boolean
            if (goBack) {
                activity.backPressFlow(false)
            } else {
                activity.updateTrustBadge()
            }
        }
        else if (type == 3) {
            // An error ends checkout: it is logged as an Error callback, handed to
            // checkoutProListener if one is set, and the activity finishes.
            val error = data as ErrorResponse
            AnalyticsUtils.logCPCallbackEventKibana(activity, CPCallbackType.Error)
            SdkUiInitializer.checkoutProListener?.onError(error)
            activity.finish()
        }
        else if (type == 4) {
            val closeCheckout = data as Boolean
            if (closeCheckout) {
                activity.updateTrustBadge()
                activity.finish()
            }
        }
        else if (type == 5) {
            val hideBottomSheet = data as Boolean
            if (hideBottomSheet) {
                activity.payCta?.visibility = View.GONE
            } else {
                activity.payCta?.visibility = View.VISIBLE
            }
        }
        else if (type == 6) {
            val visible = data as Boolean
            if (visible) {
                activity.supportActionBar?.setDisplayShowTitleEnabled(false)
            } else {
                activity.supportActionBar?.setDisplayShowTitleEnabled(true)
            }
        }
        else if (type == 7) {
            val expand = data as Boolean
            if (expand) {
                activity.appBarMain?.setExpanded(true)
            } else {
                activity.appBarMain?.setExpanded(false)
            }
        }
        else if (type == 8) {
            val shouldHide = data as Boolean
            if (shouldHide) {
                ViewUtils.hideSoftKeyboard(activity)
            }
        }
        else if (type == 9) {
            val shouldPopBackStack = data as Boolean
            if (shouldPopBackStack) {
                // Pops one FragmentManager entry and one model from the activity's list; the
                // emptiness check keeps pop from running on an empty list.
                activity.supportFragmentManager.popBackStack()
                if (activity.backstack.isNotEmpty()) {
                    activity.backstack.pop()
                }
            }
        }
        else if (type == 10) {
            val shouldClearBackStack = data as Boolean
            if (shouldClearBackStack) {
                // The count is read once, so three entries queue three pops; popBackStack runs
                // later rather than at once, so the count would not shrink inside the loop anyway.
                val entryCount = activity.supportFragmentManager.backStackEntryCount
                for (i in 0 until entryCount) {
                    activity.supportFragmentManager.popBackStack()
                }
                activity.backstack.clear()
            }
        }
        else if (type == 11) {
            val event = data as Event<*>
            val error = event.contentIfNotHandled.toString()
            ViewUtils.showSnackBar(error, R.drawable.payu_cards_placeholder, this.activity)
        }
        else if (type == 12) {
            val model = data as SnackBarModel?
            if (model != null) {
                ViewUtils.showSnackBar(model.message, model.icon, activity)
            }
        }
        else if (type == 13) {
            val refreshCards = data as Boolean
            if (refreshCards) {
                activity.refreshSavedCards(false)
            }
        }
        else if (type == 14) {
            val model = data as SavedCardOption?
            if (model != null) {
                activity.showSavedCardBottomSheet(model, activity.rootView)
            }
        }
        else if (type == 15) {
            val model = data as SodexoCardOption?
            if (model != null) {
                // A food card reuses the saved-card bottom sheet inside rootView: bank name, a
                // fixed FOOD CARD label, the formatted card number and the balance are filled in,
                // and the pay button is restyled with the configured colours.
                val sodexoView = activity.rootView
                sodexoView?.findViewById<TextView>(R.id.tvBankName)?.text = activity.viewModel?.selectedPaymentOption?.bankName
                sodexoView?.findViewById<TextView>(R.id.tvPaymentOption)?.text = "FOOD CARD"
                sodexoView?.findViewById<TextView>(R.id.tvPaymentOptionDetail)?.text = Utils.getFormattedString(model.cardNumber, model.cardBinInfo?.cardScheme)
                sodexoView?.findViewById<TextView>(R.id.tvAmount)?.apply { text = model.balance; visibility = View.VISIBLE }
                // A food card pays from its balance: no CVV.
                sodexoView?.findViewById<View>(R.id.cvvLayout)?.visibility = View.GONE
                val candidate = ImageParam(model, true, R.drawable.payu_credit_debit_cards)
                SdkUiInitializer.apiLayer?.getImageForPaymentOption(candidate, CallbackAdapter(sodexoView, 1))
                // These assignments set the fields that branches 23 to 25 read later.
                activity.payNowButton = sodexoView?.findViewById<Button>(R.id.btnPay)
                ViewUtils.updateBackgroundColor(activity, activity.payNowButton, SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary)
                ViewUtils.updateButtonTextColor(activity.payNowButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)
                activity.savedCardBottomSheet = sodexoView?.findViewById<ConstraintLayout>(R.id.rlSavedCardBottomSheet)
                activity.savedCardBottomSheet?.visibility = View.VISIBLE
                activity.payNowButton?.setOnClickListener(SavedCardClickListener(activity, model, 20))
                activity.transparentView = sodexoView?.findViewById(R.id.transparentView)
                activity.transparentView?.setOnClickListener(activity)
                activity.bottomSheetInput = null
            }
        }
        else if (type == 16) {
            val showSheet = data as Boolean
            if (showSheet) {
                activity.showNetBankingBottomSheet(activity.rootView)
            }
        }
        else if (type == 17) {
            val showSheet = data as Boolean
            if (showSheet) {
                activity.showCodBottomSheet(activity.rootView)
            }
        }
        else if (type == 18) {
            val showSheet = data as Boolean
            // googlePayView is assigned from rootView even when the sheet is not shown.
            activity.googlePayView = activity.rootView
            if (showSheet) {
                activity.showGooglePayBottomSheet(activity.googlePayView)
            }
        }
        else if (type == 19) {
            val showSheet = data as Boolean
            if (showSheet) {
                activity.showCardBottomSheet(activity.rootView)
            }
        }
        else if (type == 20) {
            val model = data as PaymentOption?
            if (model != null) {
                activity.bottomSheetPaymentOption = model
                activity.showBankBottomSheet(model, activity.rootView)
            }
        }
        else if (type == 21) {
            val maxLength = data as Int
            // Setting filters replaces any already on the field with one length cap, so a value of
            // 10 lets at most 10 characters in.
            activity.inputField?.filters = arrayOf(InputFilter.LengthFilter(maxLength))
            activity.inputField?.addTextChangedListener(PhoneTextWatcher(activity, 2))
        }
        else if (type == 22) {
            val userCardNumber = data as String?
            activity.cardNumberView?.text = userCardNumber
        }
        else if (type == 23) {
            val enableButton = data as Boolean
            // Enabled only when the flag is true and the link-failure view exists and is GONE; a
            // null view compares as null rather than GONE and disables the button, as does true
            // with the failure view VISIBLE.
            if (enableButton && activity.linkFailureView?.visibility == View.GONE) {
                ViewUtils.enableView(activity.payNowButton)
            } else {
                ViewUtils.disableView(activity.payNowButton)
            }
        }
        else if (type == 24) {
            val tooltipModel = data as ToolTipModel?
            if (tooltipModel != null) {
                ViewUtils.showImageToolTip(activity, activity.toolTipAnchor, activity.savedCardBottomSheet, tooltipModel)
            }
        }
        else if (type == 25) {
            val overlay = data as Boolean
            if (overlay) {
                // The handle returned here is stored so the false branch can detach the same
                // listener from the sheet.
                activity.viewTreeListener = ViewUtils.attachViewTreeListener(activity.savedCardBottomSheet, activity.transparentView)
                activity.transparentView?.visibility = View.VISIBLE
            } else {
                ViewUtils.removeViewTreeListener(activity.viewTreeListener, activity.savedCardBottomSheet)
                activity.transparentView?.visibility = View.GONE
            }
        }
        else if (type == 26) {
            val isLinkSuccessful = data as Boolean
            if (isLinkSuccessful) {
                activity.linkSuccessIcon?.visibility = View.VISIBLE
            } else {
                activity.linkSuccessIcon?.visibility = View.GONE
            }
            if (isLinkSuccessful) {
                activity.linkMessageView?.visibility = View.VISIBLE
            } else {
                activity.linkMessageView?.visibility = View.GONE
            }
        }
        else if (type == 27) {
            val cardMessage = data as String?
            activity.linkMessageView?.text = cardMessage
        }
        else if (type == 28) {
            val isTargetVisible = data as Boolean?
            if (isTargetVisible == null || isTargetVisible) {
                activity.linkFailureView?.visibility = View.GONE
                activity.linkStatusContainer?.visibility = View.VISIBLE
            } else {
                activity.linkSuccessIcon?.visibility = View.GONE
                activity.linkMessageView?.visibility = View.GONE
                activity.linkFailureView?.visibility = View.VISIBLE
                activity.linkStatusContainer?.visibility = View.VISIBLE
            }
        }
        else {
            // The value is stored on the activity even when null, before the condition below
            // decides whether the offers tab opens.
            val offerDetails = data as FetchOfferDetails?
            activity.fetchOfferDetails = offerDetails
            // && binds tighter than ||, so offers show when they are enabled and either details
            // arrived or coupons exist with no offer picked yet; e.g. enabled, details null,
            // coupons available and nothing selected still shows them and clicks tabOffers.
            if (InternalConfig.isOfferEnabled && offerDetails != null || InternalConfig.isOfferEnabled && InternalConfig.couponsAvailable && InternalConfig.userSelectedOfferInfo == null) {
                activity.offersView?.visibility = View.VISIBLE
                activity.findViewById<View>(R.id.tabOffers).callOnClick()
            } else {
                activity.offersView?.visibility = View.GONE
            }
        }
    }
}
