/*
 * Handles clicks on a saved-card row in CheckoutActivity. Kind 0 shows a tooltip about the card's
 * security code, and any other kind pays with the saved card. The payment path copies the typed
 * CVV onto the SavedCardOption, then logs the event and asks the view model to pay. With no
 * connection it closes the sheet, registers a network receiver and shows a snackbar instead.
 */
package com.payu.ui.view.activities

import android.view.View
import com.payu.base.models.CardScheme
import com.payu.base.models.SavedCardOption
import com.payu.ui.R
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.ViewUtils

class SavedCardClickListener(
    val activity: CheckoutActivity, val savedCard: SavedCardOption,
    val kind: Int
) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        when (this.kind) {
            0 -> {
                val viewModel = activity.viewModel
                if (viewModel != null) {
                    // A card without BIN info has a null scheme and gets the CVV tooltip; only
                    // AMEX gets the CSC text and image.
                    val cardScheme: CardScheme? = savedCard.cardBinInfo?.cardScheme
                    // The visibility flag is set before the tooltip content is posted.
                    viewModel.showToolTip.setValue(true)
                    viewModel.toolTip.setValue(
                        if (cardScheme == CardScheme.AMEX) {
                            ToolTipModel(
                                viewModel.application.getString(R.string.payu_what_is_csc),
                                viewModel.application.getString(R.string.payu_the_card_security_code),
                                R.drawable.payu_tt_amex_cvv,
                            )
                        } else ToolTipModel(
                            viewModel.application.getString(R.string.payu_what_is_cvv),
                            viewModel.application.getString(R.string.payu_the_card_verification_value),
                            R.drawable.payu_tt_cvv,
                        )
                    )
                }
            }

            else -> {
                // Connectivity is checked first, so nothing is copied, logged or paid while
                // offline.
                if (ViewUtils.isInternetAvailable(activity.applicationContext)) {
                    // The typed CVV is stored on the saved card before makePayment, which receives
                    // that same object.
                    savedCard.cvv = activity.cvvEditText?.text.toString()
                    ViewUtils.hideSoftKeyboardFromToken(activity, v)
                    AnalyticsUtils.logMakePaymentEvent(activity.applicationContext, savedCard, null, "Save Card")
                    val viewModel = activity.viewModel
                    if (viewModel != null) {
                        // Marks the payment as a saved-card payment rather than a new card before
                        // it starts.
                        viewModel.isNewCard = false
                        viewModel.makePayment(savedCard)
                    }
                } else {
                    // When offline, the sheet is closed and a receiver is registered with
                    // NetworkManager before the no-internet snackbar is shown.
                    activity.dismissBottomSheet(false)
                    NetworkManager.registerReceiver(activity.applicationContext)
                    ViewUtils.showSnackBar(
                        activity.applicationContext.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        activity,
                    )
                }
            }
        }
    }
}
