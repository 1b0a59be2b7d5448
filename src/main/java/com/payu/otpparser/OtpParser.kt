/*
 * Keeps one parser per activity and, while listening, one SMS receiver registered through
 * ActivityViewHelper. Each received message is searched for an OTP, and the match goes to the
 * callback. stopListening or lifeCycleOnDestroy unregisters the receiver.
 */
package com.payu.otpparser

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.payu.ui.view.activities.ActivityViewHelper

/** Reads the OTP out of the SMS that the SMS retriever broadcasts and hands it to a callback. */
class OtpParser private constructor(private val activity: Activity) {
    private var receiver: BroadcastReceiver? = null

    fun startListening(callback: (Any?) -> Unit) {
        // Drops any earlier receiver first, so one parser never holds two.
        stopListening()
        val smsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val message = intent?.getStringExtra(EXTRA_SMS_MESSAGE) ?: return
                // Example: "OTP 123456, ref 9876543" yields "123456". A null intent, a missing
                // message or a message with no match calls nothing.
                OTP_PATTERN.find(message)?.let { callback(it.value) }
            }
        }
        receiver = smsReceiver
        ActivityViewHelper.registerPermissionReceiver(activity, smsReceiver, IntentFilter(SMS_RETRIEVED_ACTION))
    }

    fun stopListening() {
        receiver?.let { activity.unregisterReceiver(it) }
        receiver = null
    }

    fun lifeCycleOnDestroy() {
        stopListening()
        // Only the current instance clears the static, so a newer parser stays stored.
        if (instance === this) instance = null
    }

    companion object {
        const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
        const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"
        /**
         * Matches exactly six digits standing alone; a run of seven has no word boundary inside,
         * so it does not match.
         */
        private val OTP_PATTERN = Regex("\\b\\d{6}\\b")
        private var instance: OtpParser? = null

        /**
         * A different activity replaces the stored parser, and the old one is not stopped here.
         */
        @JvmStatic
        fun getInstance(activity: Activity): OtpParser =
            instance?.takeIf { it.activity === activity } ?: OtpParser(activity).also { instance = it }
    }
}
