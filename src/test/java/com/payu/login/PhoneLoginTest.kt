/*
 * Robolectric tests of the checkout's phone login and OTP flow, driven through the activity's
 * views and view model. JUnit builds a new instance for each test, so each test gets its own
 * checkout from openCheckout. The backend's smsOutbox records every OTP message the flow sends as
 * a (number, text) pair. The helpers type into fields, tap views and then run the paused main
 * looper, advancing its clock when timers must tick, and the assertions read visibility, texts,
 * the window's FLAG_SECURE bit and view-model fields such as resendCounter and otpRetryCount.
 */
package com.payu.login

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.widget.LinearLayout
import android.widget.TextView
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PayUVerifyOtpData
import com.payu.base.models.SavedCardOption
import com.payu.otpparser.OtpParser
import com.payu.support.openCheckout
import com.payu.ui.R
import com.payu.ui.model.utils.Utils
import com.payu.ui.viewmodel.Event
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Ten digits the login accepts; a number of the same length starting with 5 is rejected in
 * phoneField and sendOtp.
 */
private const val NUM = "9876543210"

@RunWith(RobolectricTestRunner::class)
class PhoneLoginTest {
    /**
     * a, vm and sms all come from this one checkout, so every helper acts on the same screen and
     * backend.
     */
    private val c = openCheckout()
    private val a = c.activity
    private val vm = a.viewModel!!
    /**
     * Each entry's first is the number the OTP went to and its second is the message, whose first
     * six characters are the code (see otp).
     */
    private val sms = c.backend.smsOutbox
    // the SMS retriever sends with this permission
    init { shadowOf(a.application).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND") }

    /**
     * Runs main-looper tasks due within s seconds of virtual time; with 0 only tasks already due
     * run, which is enough to flush what a click posted.
     */
    private fun idle(s: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    /**
     * Idling after the click lets posted UI updates land before the assertions; tests that need
     * the in-between state call performClick directly.
     */
    private fun click(id: Int) { a.findViewById<View>(id).performClick(); idle() }
    private fun vis(id: Int) = a.findViewById<View>(id).visibility
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun str(id: Int, vararg x: String) = a.getString(id, *x)
    /**
     * setText goes through the field's text watchers, which is how phoneField sees the button and
     * clear icon follow the text.
     */
    private fun type(n: String) = a.phoneNumberField!!.setText(n)
    private fun send(n: String = NUM) { type(n); click(R.id.actionButton) }
    /**
     * Broadcasts the action and extra the OTP parser listens for, then idles so the parsed code
     * reaches the field.
     */
    private fun receive(msg: String) { a.sendBroadcast(Intent(OtpParser.SMS_RETRIEVED_ACTION).putExtra(OtpParser.EXTRA_SMS_MESSAGE, msg)); idle() }
    private fun otp() = sms.last().second.take(6)
    /**
     * Kotlin's infix and binds tighter than !=, so the masked bit is compared with zero.
     */
    private fun secure() = a.window.attributes.flags and FLAG_SECURE != 0
    /**
     * Steps one virtual second at a time until the counter is at or below to, so it works whatever
     * value the counter holds now.
     */
    private fun tick(to: Int) { while (vm.resendCounter.value!! > to) idle(1) }
    private fun cards() = a.findViewById<LinearLayout>(R.id.savedCardsList)

    @Test
    fun phoneField() {
        // b is a second checkout opened with the phone preset; only its prefill is checked, and
        // the rest of the test works on a.
        val b = openCheckout(PayUPaymentParams("750", phone = NUM)).activity
        assertEquals(NUM, b.phoneNumberField!!.text.toString())
        assertTrue(b.actionButton!!.isEnabled)
        // With five digits the clear icon appears, but the button stays disabled until a valid
        // number is typed.
        type("98765")
        assertEquals(VISIBLE, vis(R.id.clearPhoneImageView))
        assertFalse(a.actionButton!!.isEnabled)
        type(NUM)
        assertTrue(a.actionButton!!.isEnabled)
        type("5876543210")
        assertFalse(a.actionButton!!.isEnabled)
        click(R.id.clearPhoneImageView)
        assertEquals("", a.phoneNumberField!!.text.toString())
        assertEquals("", a.phoneNumber)
        assertEquals(GONE, vis(R.id.clearPhoneImageView))
    }

    @Test
    fun sendOtp() {
        // An invalid number shows the error, sends no SMS and keeps the OTP layout hidden.
        send("5876543210")
        assertEquals(VISIBLE, vis(R.id.phoneErrorTextView))
        assertEquals(str(R.string.payu_phone_number_invalid), text(R.id.phoneErrorTextView))
        assertTrue(sms.isEmpty())
        assertEquals(GONE, vis(R.id.otpLayout))
        // A valid number clears the error, sends exactly one SMS to it, swaps login for OTP and
        // marks the window secure.
        send()
        assertEquals(GONE, vis(R.id.phoneErrorTextView))
        assertEquals(NUM, sms.single().first)
        assertEquals(VISIBLE, vis(R.id.otpLayout))
        assertEquals(GONE, vis(R.id.loginLayout))
        assertTrue(secure())
        val desc = str(R.string.payu_otp_description, NUM)
        assertEquals(desc, text(R.id.otpDescriptionTextView))
        assertEquals(desc, text(R.id.verifyOtpDescText))
    }

    @Test
    fun resendCounter() {
        send()
        val resend = a.resendOtpText!!
        // The resend counter starts at 45 and the read-OTP hint at 30, so the hint is the counter
        // minus 15.
        assertEquals(str(R.string.payu_resend_otp_counter, "45"), resend.text.toString())
        assertFalse(resend.isClickable)
        assertEquals(str(R.string.payu_reading_otp_timer, "30"), a.otpEditText.hint.toString())
        // Worked: at counter 16 the hint is 16 − 15 = 1; at 15 auto-read ends, the hint becomes
        // the enter prompt and the reading view hides.
        tick(16)
        assertEquals(str(R.string.payu_reading_otp_timer, "1"), a.otpEditText.hint.toString())
        tick(15)
        assertEquals(str(R.string.payu_enter_otp), a.otpEditText.hint.toString())
        assertEquals(GONE, vis(R.id.otpReadingView))
        tick(2)
        assertEquals(str(R.string.payu_resend_otp_counter, "2"), resend.text.toString())
        assertFalse(resend.isClickable)
        // Once the counter reaches 1 the link reads resend and becomes clickable.
        tick(1)
        assertEquals(str(R.string.payu_resend_otp), resend.text.toString())
        assertTrue(resend.isClickable)
    }

    @Test
    fun autoReadUntilClosed() {
        send()
        // A five-digit code is not filled in; the exact message that was sent fills in its
        // six-digit code.
        receive("Your code is 12345")
        assertEquals("", a.otpEditText.text.toString())
        receive(sms.last().second)
        assertEquals(otp(), a.otpEditText.text.toString())
        // Closing the OTP screen drops FLAG_SECURE, freezes the counter (same value 5 s later) and
        // stops auto-read, so a later six-digit SMS is ignored.
        click(R.id.ivCloseOtp)
        assertFalse(secure())
        assertEquals(GONE, vis(R.id.otpLayout))
        val left = vm.resendCounter.value
        idle(5)
        assertEquals(left, vm.resendCounter.value)
        a.otpEditText.setText("")
        receive("654321 is your OTP")
        assertEquals("", a.otpEditText.text.toString())
    }

    @Test
    fun loginListsSavedCardsThenLogout() {
        c.backend.savedCards[NUM] = mutableListOf(SavedCardOption("HDFC", "4111111111111111", null))
        assertEquals(GONE, vis(R.id.tvLogout))
        send()
        receive(sms.single().second)
        // Clicked without idling so the verifying state shows before the backend answers.
        a.findViewById<TextView>(R.id.btnVerifyOtp).performClick()
        assertEquals(VISIBLE, vis(R.id.verifyingGroup))
        assertEquals(GONE, vis(R.id.otpInputGroup))
        idle()
        // The saved card row shows the bank and the number in groups of four.
        assertEquals("HDFC 4111 1111 1111 1111", (cards().getChildAt(0) as TextView).text)
        assertEquals(GONE, vis(R.id.otpLayout))
        assertEquals(VISIBLE, vis(R.id.tvLogout))
        // Logout empties the list and clears the stored vault token, leaving a login link.
        click(R.id.tvLogout)
        assertEquals(0, cards().childCount)
        assertEquals(Pair(null, null), Utils.getGlobalVaultStoredUserToken(a))
        assertEquals(VISIBLE, vis(R.id.tvLogin))
        click(R.id.tvLogin)
        assertEquals(VISIBLE, vis(R.id.loginLayout))
    }

    @Test
    fun verifyRules() {
        send()
        // Five digits is rejected locally: the error shows and verifying never starts.
        a.otpEditText.setText("12345")
        click(R.id.btnVerifyOtp)
        assertEquals(str(R.string.payu_otp_invalid), text(R.id.otpErrorView))
        assertEquals(GONE, vis(R.id.verifyingGroup))
        // Picks a six-digit code that differs from the one sent; editing clears the earlier error.
        a.otpEditText.setText(if (otp() == "000000") "111111" else "000000")
        assertEquals("", text(R.id.otpErrorView))
        click(R.id.btnVerifyOtp)
        // A wrong code shows the backend's message, input stays visible and auth is not completed.
        assertEquals("Incorrect OTP", text(R.id.otpErrorView))
        assertEquals(VISIBLE, vis(R.id.otpInputGroup))
        assertEquals(GONE, vis(R.id.verifyingGroup))
        assertNull(vm.otpAuthCompleted.value)
    }

    @Test
    fun callbackUsesLinkedNumber() {
        send()
        // Retypes the field after sending, so the number of the later SMS cannot come from the
        // field.
        type("9123456789")
        var done = 0
        vm.verifyOtpData.value = Event(PayUVerifyOtpData("Confirm card", { done++ }))
        a.otpEditText.setText(otp())
        click(R.id.btnVerifyOtp)
        // Without a linked number this resend sends nothing and shows no error.
        click(R.id.resendOtpText)
        assertEquals("", text(R.id.otpErrorView))
        assertEquals(1, sms.size)
        vm.linkedPhoneNumber = NUM
        // With linkedPhoneNumber set, resend goes to it instead of the retyped field value.
        click(R.id.resendOtpText)
        assertEquals(NUM, sms[1].first)
        assertEquals("Confirm card", text(R.id.verifyOtpDescText))
        a.otpEditText.setText(otp())
        click(R.id.btnVerifyOtp)
        // Across both verify taps the callback ran once.
        assertEquals(1, done)
    }

    @Test
    fun resendThenSendAgain() {
        send()
        // Lets the 45 s counter finish so the resend link is clickable; no idle after the tap, so
        // the interim resending text can be checked.
        idle(45)
        a.resendOtpText!!.performClick()
        assertEquals(str(R.string.payu_resending_otp), text(R.id.resendOtpText))
        idle()
        assertEquals(listOf(NUM, NUM), sms.map { it.first })
        // The resend counts one retry and restarts the counter at 45; sending from the action
        // button again resets the count to 0.
        assertEquals(1, vm.otpRetryCount)
        assertEquals(str(R.string.payu_resend_otp_counter, "45"), text(R.id.resendOtpText))
        click(R.id.actionButton)
        assertEquals(0, vm.otpRetryCount)
    }

    @Test
    fun skipAndChangeNumber() {
        // The second payment option row opens the login bottom sheet; skipping closes it without
        // showing the login layout.
        a.findViewById<LinearLayout>(R.id.paymentOptionsList).getChildAt(1).performClick()
        assertTrue(a.bottomSheetDialog!!.isShowing)
        click(R.id.tvSkip)
        assertFalse(a.bottomSheetDialog!!.isShowing)
        assertEquals(GONE, vis(R.id.loginLayout))
        click(R.id.tvLogin)
        send()
        val parser = vm.otpParser
        click(R.id.tvChangeNumber)
        // Change number builds a new parser, drops the pending OTP response and goes back to the
        // login layout.
        assertNotSame(parser, vm.otpParser)
        assertNull(vm.otpResponse)
        assertEquals(View.GONE, a.otpLayout!!.visibility)
        assertEquals(View.VISIBLE, a.loginLayout!!.visibility)
        // Five seconds later the resend text still shows 45 with no countdown, and the old SMS is
        // no longer filled in.
        idle(5)
        assertEquals(str(R.string.payu_resend_otp_counter, "45"), text(R.id.resendOtpText))
        receive(sms.last().second)
        assertEquals("", a.otpEditText.text.toString())
    }
}
