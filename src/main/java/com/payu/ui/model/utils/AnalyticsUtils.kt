/*
 * Each public method builds a payload and hands it to log. log adds the event name and the cached
 * device id, then masks and writes the JSON. The device id is looked up once, lazily, on a
 * separate thread the first time an event comes with a context.
 */
package com.payu.ui.model.utils

import android.content.Context
import android.util.Log
import com.payu.base.models.PaymentOption
import com.payu.base.models.SavedCardOption
import com.payu.checkoutpro.handlers.DispatchRunnable
import org.json.JSONObject

enum class CPCallbackType { Success, Failure, Cancel, Error }

/** Writes each checkout event to the log; payloads pass through [SensitiveMasker] first. */
object AnalyticsUtils {
    private const val TAG = "CheckoutAnalytics"

    @Volatile
    var deviceId: String? = null

    /**
     * Set while a lookup is in flight so later events do not start another one.
     */
    @Volatile
    private var deviceIdPending = false

    private fun log(context: Context?, event: String, payload: Map<String, Any?>) {
        // Events logged before the id arrives carry a null deviceId. If the lookup returns null,
        // the next event with a context starts another lookup.
        if (deviceId == null && context != null && !deviceIdPending) {
            deviceIdPending = true
            Thread(DispatchRunnable(7, context.applicationContext, { id: String? -> deviceId = id; deviceIdPending = false })).start()
        }
        // Keys on the right win, so a payload entry named event or deviceId is overwritten.
        val json = JSONObject(payload + mapOf("event" to event, "deviceId" to deviceId)).toString()
        Log.i(TAG, SensitiveMasker.maskSensitiveData(json))
    }

    fun logData(context: Context?, event: String, values: HashMap<String, Any>) = log(context, event, values)

    fun logKibanaInfoEvent(context: Context?, event: String, userIdentifier: String? = null, ctaPage: String? = null) =
        log(context, event, mapOf("userIdentifier" to userIdentifier, "ctaPage" to ctaPage))

    fun logBackButtonClickEvent(context: Context?, event: String, page: String, isCancelled: Boolean) =
        log(context, event, mapOf("page" to page, "cancelled" to isCancelled))

    fun logCPCallbackEventKibana(context: Context?, type: CPCallbackType) =
        log(context, "CP Callback", mapOf("type" to type.name))

    /**
     * Only saved cards, Sodexo cards included, supply a card number; a typed CardOption gives
     * null.
     */
    fun logMakePaymentEvent(context: Context?, option: PaymentOption, offer: Any?, source: String) =
        log(context, "Make Payment", mapOf("paymentType" to option.paymentType, "bankName" to option.bankName,
            "cardNumber" to (option as? SavedCardOption)?.cardNumber, "offer" to offer?.toString(), "source" to source))

    fun logOtpSubmission(context: Context?, event: String, status: String) = log(context, event, mapOf("status" to status))

    fun logOtpSubmissionForKibana(context: Context?, event: String, status: String) =
        log(context, event, mapOf("status" to status, "channel" to "kibana"))

    fun logEventNameForKibana(context: Context?, event: String) = log(context, event, emptyMap())

    fun logNFCImpression(context: Context?, event: String) = log(context, event, mapOf("source" to "NFC"))
}
