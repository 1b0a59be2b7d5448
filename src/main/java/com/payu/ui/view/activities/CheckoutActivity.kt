/*
 * Hosts the checkout screen. onCreate inflates the layout, binds views into fields, obtains
 * CheckoutViewModel and observes its LiveData with observer objects given this activity. It then
 * wires click listeners and posts a DispatchRunnable to run after creation. The public methods
 * show and hide the sheets, OTP and login layouts, offers and progress. Fragments on screen are
 * tracked in backstack alongside the fragment manager's back stack, and backPressFlow pops both
 * together. Open sheets are kept in fields so that dismissBottomSheet and showPaymentSheet can
 * close the one already open before another appears.
 */
package com.payu.ui.view.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.base.models.BottomSheetType
import com.payu.base.models.FetchOfferDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentOption
import com.payu.base.models.SavedCardOption
import com.payu.base.models.SodexoCardOption
import com.payu.checkoutpro.handlers.DispatchRunnable
import com.payu.commonui.utils.CommonUIViewUtils
import com.payu.socketverification.socketclient.engineio.client.transports.CallbackAdapter
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.FragmentModel
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.fragments.PaymentFragment
import com.payu.ui.viewmodel.CheckoutViewModel
import com.payu.ui.viewmodel.GvQuickPayCallback
import java.util.Locale
import java.util.Stack

/** The checkout screen: payment options, offers, phone login and saved cards. */
class CheckoutActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Set once in onCreate from ViewModelProvider, so it is null before that. PaymentFragment
     * reads it through its host activity.
     */
    @JvmField var viewModel: CheckoutViewModel? = null
    /**
     * Kept in step with supportFragmentManager's back stack; backPressFlow pops both together. An
     * empty stack means the payment list is on screen, which updateTrustBadge and backPressFlow
     * rely on.
     */
    val backstack = Stack<FragmentModel>()
    /**
     * Re-posted to viewModel.offerDetails when the last backstack entry is popped, so the offers
     * come back with the list.
     */
    @JvmField var fetchOfferDetails: FetchOfferDetails? = null
    @JvmField var phoneNumber: String? = null
    @JvmField var phoneErrorTextView: TextView? = null
    @JvmField var clearPhoneImageView: ImageView? = null
    @JvmField var errorView: View? = null
    @JvmField var otpErrorView: TextView? = null
    var selectedPaymentOption: PaymentOption? = null
    var bottomSheetPaymentOption: PaymentOption? = null
    var receivedText: String? = null
    var otpVerifyFlag = true

    var rootView: View? = null
    var appBarMain: AppBarLayout? = null
    lateinit var headerTitleText: TextView
    lateinit var titleText: TextView
    lateinit var headerView: View
    var headerLayout: View? = null
    var headerIcon: ImageView? = null
    var subtitleText: TextView? = null
    var subtitleIcon: ImageView? = null
    var trailingHeaderIcon: ImageView? = null
    var headerInfoView: TextView? = null
    var merchantLogoContainer: View? = null
    var secondaryHeaderLayout: View? = null
    var secondaryHeaderIcon: ImageView? = null
    var secondaryTitleText: TextView? = null
    var amountText: TextView? = null
    var progressBar: ProgressBar? = null
    var statusText: TextView? = null
    var noticeText: TextView? = null
    var messageGroup: View? = null
    var messageText: TextView? = null
    var alternateGroup: View? = null
    var loginLayout: View? = null
    var phoneNumberField: EditText? = null
    var actionButton: Button? = null
    var otpLayout: View? = null
    var otpDescriptionTextView: TextView? = null
    var verifyOtpDescText: TextView? = null
    var otpInputGroup: View? = null
    lateinit var otpEditText: EditText
    /** Clears the OTP error as the user types; verify taps attach this one instance. */
    val otpErrorWatcher = PhoneTextWatcher(this, 1)
    var otpReadingView: View? = null
    var verifyingGroup: View? = null
    var otpMessageView: TextView? = null
    var resendOtpText: TextView? = null
    var listContainer: View? = null
    var offersView: View? = null
    var couponView: View? = null
    var bottomButtons: View? = null
    var payCta: View? = null
    var overlayView: View? = null
    var savedCardBottomSheet: ConstraintLayout? = null
    var payNowButton: Button? = null
    var cvvEditText: EditText? = null
    var toolTipAnchor: View? = null
    var transparentView: View? = null
    var linkStatusContainer: View? = null
    var linkSuccessIcon: View? = null
    var linkMessageView: TextView? = null
    var linkFailureView: View? = null
    var viewTreeListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    var inputField: EditText? = null
    var bottomSheetInput: EditText? = null
    var cardNumberView: TextView? = null
    var googlePayView: View? = null

    var bottomSheetDialog: BottomSheetDialog? = null
    var activeBottomSheet: BottomSheetDialogFragment? = null
    var bottomSheet: RoundedCornerBottomSheet? = null
    var secondaryBottomSheet: RoundedCornerBottomSheet? = null
    var bottomSheetId: Int? = null
    /**
     * Checked by dismissBottomSheet. When its ordinal maps to case 1, the primary sheet is closed
     * and this is reset to null.
     */
    var bottomSheetType: BottomSheetType? = null
    var bottomSheetSuppressed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payu_activity_checkout)
        bindViews()
        val model = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application)).get(CheckoutViewModel::class.java)
        viewModel = model
        observe(model)
        // Each pair is a view id and a kind number given to CheckoutActionListener. Every id must
        // exist in payu_activity_checkout, since a missing view makes findViewById return null and
        // setOnClickListener throw.
        listOf(R.id.headerIcon to 13, R.id.trailingHeaderIcon to 14, R.id.actionButton to 2, R.id.clearPhoneImageView to 4,
            R.id.tvSkip to 3, R.id.tvChangeNumber to 10, R.id.tvLogout to 11, R.id.tvLogin to 12, R.id.ivCloseOtp to 15)
            .forEach { (id, kind) -> findViewById<View>(id).setOnClickListener(CheckoutActionListener(this, kind)) }
        phoneNumberField?.addTextChangedListener(PhoneTextWatcher(this, 0))
        // The watcher is added before the prefilled phone number is set, so that text goes through
        // it just like typed input.
        intent.getStringExtra("phone")?.let { phoneNumberField?.setText(it) }
        // Reads selectedPaymentOption at tap time; with nothing chosen, the tap does nothing.
        payCta?.setOnClickListener { selectedPaymentOption?.let { model.makePayment(it) } }
        val tabs = listOf<TextView>(findViewById(R.id.tabOffers), findViewById(R.id.tabRewards), findViewById(R.id.tabSku))
        // mode is the tab's position in tabs: 0 for tabOffers, 1 for tabRewards, 2 for tabSku.
        // Every listener also receives all three tabs.
        tabs.forEachIndexed { mode, tab -> tab.setOnClickListener(OfferClickListener(this, offersView, tabs[0], tabs[1], tabs[2], mode)) }
        findViewById<TextView>(R.id.tvMandate).apply {
            text = SpannableString(getString(R.string.payu_mandate_details)).apply {
                // The span runs from 0 to length, so any tap on the text hits it.
                // LinkMovementMethod is needed for the TextView to pass taps to spans.
                setSpan(MandateLinkSpan(this@CheckoutActivity), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            movementMethod = LinkMovementMethod.getInstance()
            visibility = if (Utils.isSiTxn()) View.VISIBLE else View.GONE
        }
        amountText?.text = intent.getStringExtra("amount")
        model.title.value = intent.getStringExtra("productInfo") ?: getString(R.string.payu_checkout_title)
        model.showHeader.value = true
        // Posting queues the runnable behind the current main-thread message. It therefore runs
        // after onCreate has returned, with the views, observers and listeners above already in
        // place.
        Handler(Looper.getMainLooper()).post(DispatchRunnable(15, this, intent.extras))
    }

    /**
     * Must run after setContentView and before observe or anything that touches the lateinit
     * views, which are first assigned here.
     */
    private fun bindViews() {
        rootView = findViewById(R.id.checkoutRoot)
        appBarMain = findViewById(R.id.appBarMain)
        headerTitleText = findViewById(R.id.headerTitleText)
        titleText = findViewById(R.id.titleText)
        headerView = findViewById(R.id.headerView)
        headerLayout = findViewById(R.id.headerLayout)
        headerIcon = findViewById(R.id.headerIcon)
        subtitleText = findViewById(R.id.subtitleText)
        subtitleIcon = findViewById(R.id.subtitleIcon)
        trailingHeaderIcon = findViewById(R.id.trailingHeaderIcon)
        headerInfoView = findViewById(R.id.headerInfoView)
        merchantLogoContainer = findViewById(R.id.merchantLogoContainer)
        secondaryHeaderLayout = findViewById(R.id.secondaryHeaderLayout)
        secondaryHeaderIcon = findViewById(R.id.secondaryHeaderIcon)
        secondaryTitleText = findViewById(R.id.secondaryTitleText)
        amountText = findViewById(R.id.subtitleText)
        progressBar = findViewById(R.id.progressBar)
        statusText = findViewById(R.id.statusText)
        noticeText = findViewById(R.id.noticeText)
        messageGroup = findViewById(R.id.messageGroup)
        messageText = findViewById(R.id.messageText)
        alternateGroup = findViewById(R.id.alternateGroup)
        loginLayout = findViewById(R.id.loginLayout)
        phoneNumberField = findViewById(R.id.phoneNumberField)
        clearPhoneImageView = findViewById(R.id.clearPhoneImageView)
        phoneErrorTextView = findViewById(R.id.phoneErrorTextView)
        actionButton = findViewById(R.id.actionButton)
        otpLayout = findViewById(R.id.otpLayout)
        otpDescriptionTextView = findViewById(R.id.otpDescriptionTextView)
        verifyOtpDescText = findViewById(R.id.verifyOtpDescText)
        otpInputGroup = findViewById(R.id.otpInputGroup)
        otpEditText = findViewById(R.id.otpEditText)
        otpReadingView = findViewById(R.id.otpReadingView)
        verifyingGroup = findViewById(R.id.verifyingGroup)
        otpErrorView = findViewById(R.id.otpErrorView)
        otpMessageView = findViewById(R.id.otpMessageView)
        resendOtpText = findViewById(R.id.resendOtpText)
        listContainer = findViewById(R.id.listContainer)
        offersView = findViewById(R.id.offersView)
        couponView = findViewById(R.id.couponView)
        bottomButtons = findViewById(R.id.bottomButtons)
        payCta = findViewById(R.id.payCta)
        overlayView = findViewById(R.id.overlayView)
        savedCardBottomSheet = findViewById(R.id.rlSavedCardBottomSheet)
        cvvEditText = findViewById(R.id.cvvEditText)
        toolTipAnchor = findViewById(R.id.ivCvvHelp)
        linkStatusContainer = findViewById(R.id.linkStatusContainer)
        linkSuccessIcon = findViewById(R.id.linkSuccessIcon)
        linkMessageView = findViewById(R.id.linkMessageView)
        linkFailureView = findViewById(R.id.linkFailureView)
    }

    private fun observe(model: CheckoutViewModel) {
        // Each entry's position in this list is the type handed to CheckoutObserver, so reordering
        // or inserting entries changes which branch handles which LiveData. For example,
        // fragmentModel gets 0 and error gets 3.
        listOf<LiveData<*>>(model.fragmentModel, model.showProgressDialog, model.backPressed, model.error,
            model.closeCheckout, model.hidePayCta, model._shouldDisplayActionBar, model.expandAppBar, model.hideKeyboard,
            model.popBackStack, model.clearBackStack, model.snackBarEvent, model.snackBarModel, model.refreshSavedCards,
            model.savedCardSheet, model.sodexoCardSheet, model.showNetBankingSheet, model.showCodSheet,
            model.showGooglePaySheet, model.showCardSheet, model.bankSheetOption, model.inputMaxLength,
            model.cardNumberText, model.payButtonEnabled, model.toolTip, model.showToolTip, model.linkSuccess,
            model.linkMessage, model.linkStatus, model.offerDetails)
            .forEachIndexed { type, data -> data.observe(this, CheckoutObserver(this, type)) }
        // The same rule holds for CheckoutObserver3: receivedText is branch 0, title 1, showHeader
        // 2, and so on in order.
        listOf<LiveData<*>>(model.receivedText, model.title, model.showHeader, model.showOtpLayout, model.otpLayoutUpdate,
            model.resendCounter, model.statusText, model.progress, model.otpVerified, model.message, model.hideHeaderInfo,
            model.hideOtpLayout, model.merchantLogo, model.notice, model.payableAmountRefresh, model.selectedOption,
            model.isPhoneNumberValid, model.otpText, model.dismissActiveSheet, model.verifyOtpData, model.couponError,
            model.flagEvent, model.activeSheet, model.layoutToShow, model.secondarySheet, model.l1Sheet, model.overlay,
            model.showProgress)
            .forEachIndexed { branch, data -> data.observe(this, CheckoutObserver3(this, branch)) }
        model.hideToolTip.observe(this, CheckoutObserver2(0))
        model.clearPaymentOption.observe(this, CheckoutObserver2(2))
        // Rebuilds the list on every emission. A null bankName shows as an empty label, and a tap
        // looks up the option by its row index.
        model.paymentOptions.observe(this) { options ->
            fillList(R.id.paymentOptionsList, options.map { it.bankName.orEmpty() }) { onPaymentOptionClicked(options[it]) }
        }
        model.savedCards.observe(this) { cards ->
            fillList(R.id.savedCardsList, cards.map { "${it.bankName} ${Utils.getFormattedString(it.cardNumber, it.cardBinInfo?.cardScheme)}" }) {
                // The card is selected and the CVV field cleared before its sheet opens, so an
                // earlier card's CVV does not carry over. A SodexoCardOption goes to
                // sodexoCardSheet; any other card goes to savedCardSheet.
                val card = cards[it]
                model.selectPaymentOption(card)
                cvvEditText?.text?.clear()
                if (card is SodexoCardOption) model.sodexoCardSheet.value = card else model.savedCardSheet.value = card
            }
        }
        // An OTP error moves the layout from the verifying state back to input, with the message
        // shown.
        model.otpError.observe(this) { message ->
            verifyingGroup?.visibility = View.GONE
            otpInputGroup?.visibility = View.VISIBLE
            otpErrorView?.text = message
        }
        // Shown after the tapping control's own dismissBottomSheet has closed the login sheet.
        model.loginClicked.observe(this) { if (it) loginLayout?.post { loginLayout?.visibility = View.VISIBLE } }
        // Exactly one of Login and Logout is visible, chosen by whether OTP login completed.
        model.otpAuthCompleted.observe(this) { loggedIn ->
            findViewById<View>(R.id.tvLogin).visibility = if (loggedIn) View.GONE else View.VISIBLE
            findViewById<View>(R.id.tvLogout).visibility = if (loggedIn) View.VISIBLE else View.GONE
        }
    }

    /** Lists [labels] as rows of [containerId]; a tap on row i calls [onClick] with i. */
    private fun fillList(containerId: Int, labels: List<String>, onClick: (Int) -> Unit) {
        val container = findViewById<LinearLayout>(containerId)
        // Clearing first makes each call replace the rows rather than add to them; an empty labels
        // list leaves the container empty. The padding values are in pixels.
        container.removeAllViews()
        labels.forEachIndexed { index, label ->
            container.addView(TextView(this).apply {
                text = label
                setPadding(32, 24, 32, 24)
                setOnClickListener { onClick(index) }
            })
        }
    }

    private fun onPaymentOptionClicked(option: PaymentOption) {
        val model = viewModel ?: return
        // The selection is made before any sheet flag is posted, so an observer reacting to the
        // flag already finds the new choice.
        model.selectPaymentOption(option)
        // paymentType is matched case-sensitively against these four strings. Anything else, null
        // included, opens the bank sheet for the option.
        when (option.paymentType) {
            "CARD" -> model.showCardSheet.value = true
            "NB" -> model.showNetBankingSheet.value = true
            "COD" -> model.showCodSheet.value = true
            "UPI" -> model.showGooglePaySheet.value = true
            else -> model.bankSheetOption.value = option
        }
    }

    /**
     * Reached from transparentView, which showSavedCardBottomSheet points here. A tap there closes
     * the CVV tooltip and clears the model's showToolTip flag.
     */
    override fun onClick(v: View?) {
        ViewUtils.hideToolTip()
        viewModel?.showToolTip?.value = false
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = backPressFlow(false)

    /** Back: the top fragment's own back handling, else pop it, the last pop bringing the list back; with nothing shown, cancel the checkout. */
    fun backPressFlow(forceClose: Boolean) {
        if (!forceClose && backstack.isNotEmpty()) {
            val top = backstack.peek()
            // A null handleBackPress makes the elvis branch run: the fragment manager and
            // backstack each drop their top entry, keeping the two in step. When handleBackPress
            // is set, a non-null result from it skips that popping.
            top.handleBackPress?.invoke() ?: run {
                supportFragmentManager.popBackStack()
                backstack.pop()
            }
            updateTrustBadge()
            // Only the pop that empties the stack restores the list, hides the bottom buttons and
            // re-posts the saved offer details.
            if (backstack.isEmpty()) {
                listContainer?.visibility = View.VISIBLE
                bottomButtons?.visibility = View.GONE
                fetchOfferDetails?.let { viewModel?.offerDetails?.value = it }
            }
        } else {
            // Uses the same kind, 14, as the trailingHeaderIcon listener set in onCreate, so a
            // forced or empty-stack back acts like tapping that icon.
            CheckoutActionListener(this, 14).onClick(headerView)
        }
    }

    fun updateTrustBadge() {
        findViewById<View>(R.id.trustBadge).visibility = if (backstack.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * color is a colour value, not a resource id.
     */
    fun applyPrimaryDarkColor(color: Int) {
        window.statusBarColor = color
    }

    fun showProgress(indeterminate: Boolean) {
        progressBar?.isIndeterminate = indeterminate
        progressBar?.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressBar?.visibility = View.GONE
    }

    fun handleFlagEvent(suppressSheets: Boolean) {
        bottomSheetSuppressed = suppressSheets
    }

    /**
     * updateLayoutSecurity gets true here when the OTP view is shown and false in hideOtpLayout,
     * so the two calls must stay paired.
     */
    fun showOtpLayout(view: View?) {
        loginLayout?.visibility = View.GONE
        view?.visibility = View.VISIBLE
        CommonUIViewUtils.updateLayoutSecurity(this, true)
    }

    fun hideOtpLayout(view: View?) {
        view?.visibility = View.GONE
        CommonUIViewUtils.updateLayoutSecurity(this, false)
    }

    /** Shows the OTP input ready for a new code; verify and resend run [postVerifyAction] flows. */
    fun updateOtpLayout(show: Boolean, view: View?, postVerifyAction: (() -> Unit)?) {
        view?.visibility = if (show) View.VISIBLE else View.GONE
        // Must run after bindViews, since otpEditText is lateinit. The code and the error text are
        // cleared so that a resend or a reopen starts blank.
        otpEditText.text.clear()
        otpErrorView?.text = ""
        verifyingGroup?.visibility = View.GONE
        otpInputGroup?.visibility = View.VISIBLE
        // New listeners replace the old ones on every call, so verify (mode 0) and resend (mode 1)
        // always use the latest postVerifyAction.
        findViewById<View>(R.id.btnVerifyOtp).setOnClickListener(OtpClickListener(this, postVerifyAction, 0))
        resendOtpText?.setOnClickListener(OtpClickListener(this, postVerifyAction, 1))
    }

    fun dismissBottomSheet(stopOtpListening: Boolean) {
        bottomSheetDialog?.dismiss()
        savedCardBottomSheet?.visibility = View.GONE
        loginLayout?.visibility = View.GONE
        otpLayout?.visibility = View.GONE
        val type = bottomSheetType
        // Example: for a type whose ordinal maps to 1, only bottomSheet is closed and the type is
        // cleared. For any other type, or none, secondaryBottomSheet is closed when set, otherwise
        // bottomSheet, and the type stays.
        if (type != null && BottomSheetSwitchMap.CASE_BY_TYPE_ORDINAL[type.ordinal] == 1) {
            bottomSheet?.dismiss()
            bottomSheetType = null
        } else {
            (secondaryBottomSheet ?: bottomSheet)?.dismiss()
        }
        // OTP listening stops only on request, after every sheet and inline layout has been
        // closed.
        if (stopOtpListening) viewModel?.stopOtp()
    }

    fun refreshSavedCards(isLoggedIn: Boolean) {
        val model = viewModel ?: return
        // The stored token pair supplies both request fields: first is the user token, second the
        // mobile number. Without an apiLayer, nothing is fetched.
        val token = Utils.getGlobalVaultStoredUserToken(this)
        SdkUiInitializer.apiLayer?.fetchGvQuickPay(
            hashMapOf("userToken" to token.first, "mobileNumber" to token.second), isLoggedIn, GvQuickPayCallback(model, 4)
        )
    }

    fun updatePayableAmount(option: PaymentOption?, amount: Double?, couponApplied: Boolean) {
        // Locale.US keeps a dot as the decimal separator, with two places; for example, 1234.5
        // shows as 1234.50. A null amount leaves the text as it was.
        if (amount != null) amountText?.text = String.format(Locale.US, "%.2f", amount)
        couponView?.visibility = if (couponApplied) View.VISIBLE else View.GONE
    }

    /** Colours the tabs: the second slot is Offers', the third Rewards', the first Product offers'; each text reads on its background. */
    fun updateTabColors(view: View?, first: Int, second: Int, third: Int) {
        listOf(R.id.tabOffers to second, R.id.tabRewards to third, R.id.tabSku to first).forEach { (id, color) ->
            view?.findViewById<TextView>(id)?.apply {
                setBackgroundColor(getColor(color))
                // Example: a second slot of payu_color_ffffff gives Offers a white background with
                // one_payu_colorPrimary text, while any other background gets white text.
                setTextColor(getColor(if (color == R.color.payu_color_ffffff) R.color.one_payu_colorPrimary else R.color.payu_color_ffffff))
            }
        }
    }

    /** Lists the offers of the chosen tab; a tap applies that offer. */
    fun showOffers(offers: ArrayList<*>?, offersLabel: TextView, rewardsLabel: TextView, skuLabel: TextView) {
        // Entries that are not OfferInfo are dropped. A null list becomes empty, which shows
        // tvNoOffers and clears the rows.
        val list = offers.orEmpty().filterIsInstance<OfferInfo>()
        findViewById<TextView>(R.id.tvNoOffers).visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        fillList(R.id.offersList, list.map { it.title }) { index ->
            InternalConfig.userSelectedOfferInfo = list[index]
            InternalConfig.selectedOfferInfo = list[index]
            viewModel?.payableAmountRefresh?.value = true
        }
    }

    fun showSavedCardBottomSheet(card: SavedCardOption, view: View?) {
        savedCardBottomSheet?.visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.tvBankName)?.text = card.bankName
        view?.findViewById<TextView>(R.id.tvPaymentOption)?.text = card.cardBinInfo?.cardScheme?.name
        view?.findViewById<TextView>(R.id.tvPaymentOptionDetail)?.text = Utils.getFormattedString(card.cardNumber, card.cardBinInfo?.cardScheme)
        view?.findViewById<View>(R.id.tvAmount)?.visibility = View.GONE
        view?.findViewById<View>(R.id.cvvLayout)?.visibility = View.VISIBLE
        SdkUiInitializer.apiLayer?.getImageForPaymentOption(ImageParam(card, true, R.drawable.payu_credit_debit_cards), CallbackAdapter(view, 1))
        payNowButton = view?.findViewById(R.id.btnPay)
        // The pay button takes the configured primary colour, or one_payu_colorPrimary when that
        // is missing or invalid. Its text colour changes only for a valid configured colour.
        ViewUtils.updateBackgroundColor(this, payNowButton, SdkUiInitializer.apiLayer?.config?.primaryColor, R.color.one_payu_colorPrimary)
        ViewUtils.updateButtonTextColor(payNowButton, SdkUiInitializer.apiLayer?.config?.baseTextColor)
        // Pay and the CVV help icon use SavedCardClickListener with the same card, told apart by
        // modes 1 and 0.
        payNowButton?.setOnClickListener(SavedCardClickListener(this, card, 1))
        toolTipAnchor?.setOnClickListener(SavedCardClickListener(this, card, 0))
        transparentView = view?.findViewById(R.id.transparentView)
        transparentView?.setOnClickListener(this)
        // bottomSheetInput is the activity's cvvEditText, bound in bindViews, not a view found
        // inside the given view.
        bottomSheetInput = cvvEditText
    }

    private fun showPaymentSheet(title: Int, option: PaymentOption?) {
        // Only one such dialog exists at a time: the previous one is dismissed and each call
        // inflates a fresh layout. As a result, inputField, cardNumberView and errorView always
        // refer to the latest sheet.
        bottomSheetDialog?.dismiss()
        val sheet = LayoutInflater.from(this).inflate(R.layout.payu_layout_payment_sheet, null)
        // A null option or a null bankName falls back to the title string.
        sheet.findViewById<TextView>(R.id.tvSheetTitle).text = option?.bankName ?: getString(title)
        inputField = sheet.findViewById(R.id.inputField)
        cardNumberView = sheet.findViewById(R.id.cardNumberView)
        errorView = sheet.findViewById(R.id.tvSheetError)
        sheet.findViewById<View>(R.id.ivSheetClose).setOnClickListener(CheckoutActionListener(this, 8))
        // Pays with the given option, or else whatever is selected at tap time; with neither, the
        // tap does nothing.
        sheet.findViewById<View>(R.id.btnSheetPay).setOnClickListener {
            (option ?: selectedPaymentOption)?.let { viewModel?.makePayment(it) }
        }
        bottomSheetDialog = BottomSheetDialog(this).apply {
            setContentView(sheet)
            show()
        }
    }

    fun showNetBankingBottomSheet(view: View?) = showPaymentSheet(R.string.payu_net_banking, null)

    fun showCodBottomSheet(view: View?) = showPaymentSheet(R.string.payu_cash_on_delivery, null)

    fun showGooglePayBottomSheet(view: View?) = showPaymentSheet(R.string.payu_google_pay, null)

    /**
     * Unlike the other sheets, this one is a new PaymentFragment posted to activeSheet rather than
     * a dialog built here.
     */
    fun showCardBottomSheet(view: View?) {
        viewModel?.activeSheet?.value = PaymentFragment()
    }

    fun showBankBottomSheet(option: PaymentOption, view: View?) = showPaymentSheet(R.string.payu_bank, option)

    override fun onDestroy() {
        viewModel?.otpParser?.lifeCycleOnDestroy()
        super.onDestroy()
    }
}
