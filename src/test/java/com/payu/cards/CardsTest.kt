/*
 * Robolectric tests of the checkout's card flows, each run on a fresh checkout opened through the
 * support helpers. They cover paying with a saved card after an OTP login, paying offline and
 * recovering when the network returns, and the CVV tooltip for each card scheme. They also cover
 * the saved-card and food-card sheet, the link status views, the other option sheets with card
 * form validation, and the offer tabs and applying an offer. The rest check offer visibility,
 * coupon error text and the payable amount with EMI discounts. The top-level helpers build a Visa
 * saved card, tap a list row and read a view's text.
 */
package com.payu.cards

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.*
import android.net.ConnectivityManager
import android.net.NetworkInfo.DetailedState
import android.view.View
import android.view.View.*
import android.widget.*
import com.google.android.material.shape.MaterialShapeDrawable
import com.payu.backend.PaymentBackend
import com.payu.base.models.*
import com.payu.checkoutpro.layers.PayUbizApiLayer
import com.payu.support.*
import com.payu.ui.*
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.view.activities.CheckoutActivity
import com.payu.ui.view.fragments.PaymentFragment
import com.payu.ui.viewmodel.Event
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowLooper.idleMainLooper

/**
 * A saved card whose bin info gives the Visa scheme; its number shows grouped as "4111 1111".
 */
fun visa() = SavedCardOption("HDFC", "41111111", CardBinInfo(CardScheme.VISA))
fun CheckoutActivity.tap(list: Int, i: Int) = findViewById<LinearLayout>(list).getChildAt(i).performClick()
/**
 * The drawable that the sheets and the card form show when no icon image is loaded.
 */
val DEFAULT_ICON = R.drawable.payu_credit_debit_cards
fun text(v: View?, id: Int) = v!!.findViewById<TextView>(id).text.toString()

@RunWith(RobolectricTestRunner::class)
class CardsTest {
    // Stores the cards under the number in a fresh backend and asks for an OTP. It then types the
    // first six characters of the last SMS in the backend outbox and verifies, idling the main
    // looper after each request so the answers are delivered.
    private fun login(vararg cards: SavedCardOption): OpenedCheckout {
        val b = PaymentBackend().apply { savedCards["9876543210"] = cards.toMutableList() }
        return openCheckout(backend = b).apply { with(activity) {
            phoneNumberField!!.setText("9876543210"); actionButton!!.performClick(); idleMainLooper()
            otpEditText.setText(b.smsOutbox.last().second.take(6))
            findViewById<View>(R.id.btnVerifyOtp).performClick(); idleMainLooper()
        } }
    }

    @Test fun payWithSavedCard() {
        val card = visa()
        val c = login(card); val a = c.activity
        c.backend.approvePayments = true; a.tap(R.id.savedCardsList, 0)
        a.cvvEditText!!.setText("123"); a.payNowButton!!.performClick(); idleMainLooper()
        // The typed CVV ends up on the saved card, and the payment is not marked as a new card.
        assertEquals(listOf("123", false), listOf(card.cvv, a.viewModel!!.isNewCard))
        assertTrue(c.listener.events.single().startsWith("success:"))
    }

    @Test fun offlinePay() = openCheckout().run { with(activity) {
        viewModel!!.savedCards.value = listOf(visa()); tap(R.id.savedCardsList, 0)
        val cm = shadowOf(getSystemService(ConnectivityManager::class.java))
        // Only the last flag changes, marking the active network as connected or not.
        fun net(on: Boolean) = cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.IDLE, 1, 0, true, on))
        net(false); payNowButton!!.performClick(); idleMainLooper()
        // While offline, no payment event reaches the listener and the saved-card sheet is hidden.
        assertEquals(listOf(0, GONE), listOf(listener.events.size, savedCardBottomSheet!!.visibility))
        assertEquals("No internet connection", text(ViewUtils.snackBar!!.view, com.google.android.material.R.id.snackbar_text))
        assertNotNull(NetworkManager.receiver)
        net(true); sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION)); idleMainLooper()
        // After the reconnect, both the connectivity receiver and the snackbar must be cleared;
        // the elvis makes the assertion fail if either is left.
        assertNull(NetworkManager.receiver ?: ViewUtils.snackBar)
    } }

    @Test fun cvvHelp() = with(openCheckout().activity) {
        val titles = listOf(CardScheme.AMEX, CardScheme.VISA).map {
            viewModel!!.savedCardSheet.value = SavedCardOption("B", "3", CardBinInfo(it))
            toolTipAnchor!!.performClick(); idleMainLooper()
            text(ViewUtils.toolTip!!.contentView, R.id.tvToolTipTitle)
        }
        // An AMEX card gets the CSC title and a Visa card the CVV title, and the transparent
        // overlay is shown behind the tooltip.
        assertEquals(listOf("What is CSC?", "What is CVV?", VISIBLE), titles + transparentView!!.visibility)
        transparentView!!.performClick()
        // Tapping the overlay dismisses the tooltip and hides the overlay again.
        assertEquals(listOf(null, GONE), listOf(ViewUtils.toolTip, transparentView!!.visibility))
    }

    @Test fun cardSheets() {
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path answers with the placeholder drawable's bytes, so an icon loaded from a URL
        // can be told apart from DEFAULT_ICON.
        srv.createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(File("src/main/res/drawable/payu_cards_placeholder.png").readBytes()) } }
        srv.start()
        val food = SodexoCardOption("Sodexo", "60741234", null, "500.00").apply { imageURL = "http://127.0.0.1:${srv.address.port}/f" }
        login(visa(), food, SodexoCardOption("Sodexo", "60745678", null, "750.00")).run { with(activity) {
            val sheet = savedCardBottomSheet!!
            fun texts() = listOf(R.id.tvBankName, R.id.tvPaymentOption, R.id.tvPaymentOptionDetail, R.id.tvAmount).map { text(sheet, it) }
            fun shown() = listOf(cvvEditText!!, toolTipAnchor!!, sheet.findViewById<View>(R.id.tvAmount)).map { it.isShown }
            fun icon() = sheet.findViewById<ImageView>(R.id.ivPaymentOptionIcon).drawable?.let { shadowOf(it).createdFromResId }
            // Row 1 is the food card with an image URL; the wait ends once its icon is neither
            // missing nor the default.
            fun byUrl() { tap(R.id.savedCardsList, 1); idleUntil { icon() !in listOf(null, DEFAULT_ICON) } }
            byUrl()
            // "60741234" shows as "6074 1234", with the balance "500.00" in the amount field.
            assertEquals(listOf("Sodexo", "FOOD CARD", "6074 1234", "500.00", VISIBLE), texts() + sheet.visibility)
            tap(R.id.savedCardsList, 2); val foodIcon = icon()
            // The food card is shown again, and then the server stops.
            byUrl(); srv.stop(0)
            val bg = ((payNowButton!!.background as LayerDrawable).getDrawable(0) as InsetDrawable).drawable as LayerDrawable
            // The second layer of the pay button background is tinted #6A1B9A.
            assertEquals(Color.parseColor("#6A1B9A"), (bg.getDrawable(1) as MaterialShapeDrawable).tintList!!.defaultColor)
            tap(R.id.savedCardsList, 0)
            // For the Visa card, the CVV field and tooltip anchor show and the amount hides. Both
            // the Visa card and the Sodexo card without a URL show DEFAULT_ICON.
            assertEquals(listOf("HDFC", "VISA", "4111 1111", true, true, false, DEFAULT_ICON, DEFAULT_ICON), texts().take(3) + shown() + icon() + foodIcon)
            cvvEditText!!.setText("123"); backend.approvePayments = true
            // Pays with each food card in turn, recording which fields are shown before each
            // payment.
            val foodShown = listOf(1, 2).map { tap(R.id.savedCardsList, it); shown().also { payNowButton!!.performClick(); idleMainLooper() } }
            tap(R.id.savedCardsList, 0)
            // Food cards hide the CVV field and tooltip and show the balance. The first food
            // payment fails for insufficient balance and the second succeeds. The food card's cvv
            // stays empty, and going back to the Visa card leaves an empty CVV field.
            assertEquals(listOf(false, false, true).let { listOf(it, it, "failure: insufficient balance", "success", "", "") },
                foodShown + listener.events.map { it.substringAfter("status=") } + food.cvv + cvvEditText!!.text.toString())
        } }
    }

    @Test fun linkStatus() = with(openCheckout().activity) {
        viewModel!!.savedCardSheet.value = visa()
        fun show(link: Boolean?, ok: Boolean, pay: Boolean) = viewModel!!.run {
            linkSuccess.value = ok; linkStatus.value = link; payButtonEnabled.value = pay; linkMessage.value = "L"
            listOf(linkSuccessIcon, linkMessageView, linkFailureView).map { it!!.visibility } + payNowButton!!.isEnabled
        }
        // A false link status shows only the failure view and leaves pay disabled, even with
        // payButtonEnabled true. A null status shows the success icon and message and enables pay.
        // A true status with a failed link hides all three views.
        assertEquals(listOf(listOf(GONE, GONE, VISIBLE, false), listOf(VISIBLE, VISIBLE, GONE, true), listOf(GONE, GONE, GONE, false)),
            listOf(show(false, true, true), show(null, true, true), show(true, false, false)))
        // The last message text stays, and the status container is visible.
        assertEquals(listOf("L", VISIBLE), listOf(linkMessageView!!.text.toString(), linkStatusContainer!!.visibility))
    }

    @Test fun otherSheets() = with(openCheckout(PayUPaymentParams("3000")).activity) {
        val titles = (1..4).map { tap(R.id.paymentOptionsList, it); text(inputField!!.rootView, R.id.tvSheetTitle) }
        // Rows 1 to 4 open sheets with these titles, and the card input stays hidden.
        assertEquals(listOf("Net Banking", "UPI", "EMI", "Cash on Delivery", GONE), titles + inputField!!.visibility)
        viewModel!!.run { inputMaxLength.value = 4; cardNumberText.value = "41" }
        errorView!!.visibility = VISIBLE; inputField!!.setText("123456")
        // A max length of 4 cuts "123456" to "1234", typing hides the error view, and the card
        // number stream fills its view.
        assertEquals(listOf("1234", GONE, "41"), listOf(inputField!!.text.toString(), errorView!!.visibility, cardNumberView!!.text.toString()))
        // Each case opens its own checkout, fills the card form from number|expiry|cvv and expects
        // the listed listener status. A wrong last digit, an expiry of 01/20 or a two-digit CVV
        // each fail.
        for ((typed, status) in listOf("4111 1111 1111 1111|12/99|123" to "success", "4111 1111 1111 1112|12/99|123" to "failure: invalid card number",
                "4111111111111111|01/20|123" to "failure: invalid expiry", "4111111111111111|12/99|12" to "failure: invalid CVV")) openCheckout().run {
            backend.approvePayments = true; activity.tap(R.id.paymentOptionsList, 0); idleMainLooper()
            val form = activity.activeBottomSheet as PaymentFragment
            assertEquals(DEFAULT_ICON, form.iconImageView!!.drawable?.let { shadowOf(it).createdFromResId })
            val (number, expiry, cvv) = typed.split("|")
            form.cardNumberText!!.setText(number); form.expiryText!!.setText(expiry); form.cvvText!!.setText(cvv)
            form.requireView().findViewById<View>(R.id.btnPay).performClick(); idleMainLooper()
            assertTrue(listener.events.single().endsWith("status=$status"))
        }
    }

    @Test fun offerTabs() {
        openCheckout(PayUPaymentParams("1000")).run { with(activity) {
            val tabs = listOf(R.id.tabOffers, R.id.tabRewards, R.id.tabSku).map { findViewById<TextView>(it) }
            // Returns the white tab's index, the first offer's text (null if there is none), the
            // no-offers label's visibility, and whether every tab's text colour differs from its
            // background.
            fun shown() = listOf(tabs.indexOfFirst { (it.background as ColorDrawable).color == Color.WHITE },
                (findViewById<LinearLayout>(R.id.offersList).getChildAt(0) as TextView?)?.text, findViewById<View>(R.id.tvNoOffers).visibility,
                tabs.none { it.currentTextColor == (it.background as ColorDrawable).color })
            // Offers first, then rewards, then the SKU tab, which has no entries and shows its
            // empty label.
            assertEquals(listOf(listOf(0, "10% off up to 100", GONE, true), listOf(1, "50 cashback", GONE, true), listOf(2, null, VISIBLE, true)),
                listOf(shown()) + tabs.drop(1).map { it.performClick(); shown() })
            tabs[0].performClick(); tap(R.id.offersList, 0); tap(R.id.paymentOptionsList, 1)
            bottomSheetDialog!!.findViewById<View>(R.id.btnSheetPay)!!.performClick(); idleMainLooper()
            // Taking the first offer, 10% off up to 100, on 1000 gives 900.00, and the payment
            // carries amount=900.0.
            assertEquals("900.00", amountText!!.text.toString())
            assertTrue(listener.events.single().contains(";amount=900.0;"))
        } }
        // With no offer picked, 99 is shown as 99.00.
        with(openCheckout(PayUPaymentParams("99")).activity) { tap(R.id.paymentOptionsList, 1); assertEquals("99.00", amountText!!.text.toString()) }
    }

    @Test fun offersRuleAndCouponError() = with(openCheckout(PayUPaymentParams("50")).activity) {
        fun shown(d: FetchOfferDetails?) = viewModel!!.offerDetails.run { value = d; offersView!!.visibility }
        val seen = mutableListOf(offersView!!.visibility)
        InternalConfig.isOfferEnabled = true; seen += shown(null)
        InternalConfig.couponsAvailable = true; seen += shown(null)
        InternalConfig.userSelectedOfferInfo = OfferInfo("F", "f", 1.0)
        // The offers view stays hidden until offers and coupons are both enabled. After a user
        // offer is chosen, null details hide it and non-null details show it.
        assertEquals(listOf(GONE, GONE, VISIBLE, GONE, VISIBLE), seen + shown(null) + shown(FetchOfferDetails(null, null, null)))
        val errors = listOf(true to null, false to "x", true to "Expired").map { viewModel!!.couponError.value = Event(it); text(couponView, R.id.tvCouponError) }
        // A missing message, or one not flagged, falls back to "This coupon is invalid"; a flagged
        // message is shown as given.
        assertEquals("This coupon is invalid".let { listOf(it, it, "Expired") }, errors)
    }

    @Test fun payableAmount() = with(openCheckout(PayUPaymentParams("1000")).activity) {
        val offers = fetchOfferDetails
        // Sets the EMI offer and the refresh flag, idles, and reads the amount text together with
        // the coupon view's visibility.
        fun pay(emi: EmiOfferInfo?, f: Boolean) = run {
            InternalConfig.emiOfferInfo = emi; viewModel!!.payableAmountRefresh.value = f; idleMainLooper()
            amountText!!.text.toString() to couponView!!.visibility
        }
        assertEquals("1000" to VISIBLE, pay(null, false))
        // The first refresh replaces the activity's offer details object.
        assertNotSame(offers, fetchOfferDetails)
        // Both discounts apply, so 1000 - 50 - 20 = 930.00, and the coupon view is still shown.
        assertEquals("930.00" to VISIBLE, pay(EmiOfferInfo(OfferDiscount(50.0), OfferDiscount(20.0)), false))
        // With the refresh flag true, the 20 discount is not taken off and the coupon view hides.
        assertEquals("1000.00" to GONE, pay(EmiOfferInfo(null, OfferDiscount(20.0)), true))
        SdkUiInitializer.apiLayer = PayUbizApiLayer(PayUPaymentParams("abc"), CheckoutConfig(), PaymentBackend())
        // Once the api layer holds the amount "abc", even a 50 discount leaves 1000.00.
        assertEquals("1000.00" to VISIBLE, pay(EmiOfferInfo(OfferDiscount(50.0), null), false))
    }
}
