/*
 * Tests lower-level pieces of the SDK and its host bridges: packet encoding and decoding, header
 * grouping, masking of sensitive fields, work that finishes on background threads, and
 * DispatchRunnable, whose behaviour is chosen by an integer id. Results collect in heard, a
 * concurrent queue, because some callbacks add to it off the main thread. The tests then compare
 * its contents in order or as a set. Waits go through idleUntil, which keeps running the main
 * looper until background results have been posted.
 */
package com.payu.platform

import android.app.Activity
import android.content.*
import android.print.*
import android.view.View
import android.widget.TextView
import androidx.fragment.app.*
import com.facebook.react.bridge.n as ResultMap
import com.payu.checkoutpro.handlers.DispatchRunnable
import com.payu.otpparser.OtpParser
import com.payu.socketverification.socketclient.engineio.client.transports.CallbackAdapter
import com.payu.socketverification.socketclient.engineio.parser.*
import com.payu.support.*
import com.payu.ui.model.utils.*
import com.payu.ui.view.activities.ActivityViewHelper
import com.payu.upisdk.upiintent.*
import kotlinx.coroutines.*
import okhttp3.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    private val app = RuntimeEnvironment.getApplication()
    // Lazy, so only tests that use an activity build one.
    private val activity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }
    private val heard = java.util.concurrent.ConcurrentLinkedQueue<Any>()
    // Runs on the calling thread, so its effects are visible as soon as the call returns.
    private fun run(id: Int, a: Any?, b: Any?) = DispatchRunnable(id, a, b).run()
    // single() throws unless encodePacket calls back exactly once.
    private fun encode(p: Packet, binary: Boolean) = ArrayList<Any>().also { PacketParser.encodePacket(p, binary, it::add) }.single()

    @Test
    fun packetRoundTripsAndErrors() {
        // Non-ASCII text including a surrogate pair, so multi-byte characters are exercised.
        val text = "h\u00e9 \u20ac \ud83d\ude00"
        for (binary in listOf(true, false)) {
            val wire = encode(Packet("message", text), binary) as String
            // With the flag off the wire is the type digit 4 followed by the raw text; with it on
            // the text is re-encoded, and both decode back with the same flag.
            assertEquals(binary, wire != "4$text")
            assertEquals("message$text", PacketParser.decodePacket(wire, binary).run { type + data })
        }
        // Byte data encodes as the type byte 4 followed by the bytes.
        assertArrayEquals(byteArrayOf(4, 65), encode(Packet("message", byteArrayOf(65)), true) as ByteArray)
        // An unpaired surrogate has no UTF-8 form, so encoding it with the flag on throws.
        assertThrows(com.payu.socketverification.socketclient.utf8.Utf8Exception::class.java) { encode(Packet("ping", "\ud800"), true) }
        // An unknown type digit, an empty string and bad input under the flag all give the shared
        // errorPacket instance.
        for ((wire, binary) in listOf("9x" to false, "" to false, "4\u00ff" to true))
            assertSame(PacketParser.errorPacket, PacketParser.decodePacket(wire, binary))
        // A packet holding only its type digit has null data.
        assertNull(PacketParser.decodePacket("2", false).data)
    }

    @Test
    fun groupedHeaders() {
        // Names come out lowercased and repeated names merge in arrival order, yet the map still
        // finds Set-Cookie, so lookups ignore case; the callback arrives asynchronously, hence
        // idleUntil.
        CallbackAdapter({ h: Map<String, List<String?>> -> heard.add("$h ${h["Set-Cookie"]}") }, 14).groupHeaders(
            Response.Builder().request(Request.Builder().url("http://127.0.0.1/").build()).protocol(Protocol.HTTP_1_1).code(200)
                .message("OK").addHeader("Set-Cookie", "a").addHeader("X-Id", "1").addHeader("SET-COOKIE", "b").build())
        idleUntil { heard.isNotEmpty() }
        assertEquals("{set-cookie=[a, b], x-id=[1]} [a, b]", heard.single())
    }

    @Test
    fun masking() {
        // Fourteen stars, then the last two digits of the 16-digit number.
        val card = "${"*".repeat(14)}11"
        // Keys match regardless of case; the phone keeps only its last digit, ccvv is fully
        // starred, while cvv, numbers and the empty email pass through, and the spaces around a
        // colon are dropped.
        assertEquals("""{"CardNumber":"$card","cvv":"123","PHONE":"****5","ccvv":"***","n":7,"email":""}""",
            SensitiveMasker.maskSensitiveData("""{"CardNumber":"4111111111111111","cvv":"123","PHONE" : "98765","ccvv":"123","n":7,"email":""}"""))
        AnalyticsUtils.logMakePaymentEvent(app, com.payu.base.models.SavedCardOption("HDFC", "4111111111111111", null), null, "Save Card")
        // Payment events log the card under cardNumber already masked.
        assertTrue("\"cardNumber\":\"$card\"" in ShadowLog.getLogsForTag("CheckoutAnalytics").last().msg)
    }

    @Test
    fun deferredCallbacks() {
        val otp = com.payu.otpassist.viewmodel.OtpViewModel().apply { hostActivity = activity }
        // The local server records the posted body and replies ok, which ends up in otp.response
        // and in an intent back to the host activity.
        com.payu.otpassist.network.PayUNetworkHandler()
            .networkCall("${serve { heard.add(it.requestBody.reader().readText()); it.reply("ok") }}/otp", "otp=1", otp)
        val browser = com.payu.custombrowser.util.CustomBrowserController().apply { onPageFinished("done") }
        com.payu.india.Tasks.base.AsyncTaskCallback.execute(object : com.payu.india.Tasks.base.AsyncTaskCallback {
            override fun onPostExecute(result: Any?) { heard.add(result!!) } }) { 42 }
        object : com.payu.socketverification.core.base.PayUAsyncTask<String>() {
            override fun doInBackground() = "task"; override fun onPostExecute(result: String) { heard.add(result) } }.execute()
        android.provider.Settings.Secure.putString(app.contentResolver, "android_id", "device-1")
        // Clearing the cached id makes the log call read ANDROID_ID again, set just above.
        AnalyticsUtils.deviceId = null
        AnalyticsUtils.logEventNameForKibana(app, "opened")
        // Waits for the posted body, 42 and task in heard, the OTP response and the refreshed
        // device id.
        idleUntil { otp.response != null && heard.size == 3 && AnalyticsUtils.deviceId != null }
        // Id 7 with a context whose content resolver throws: the callback still runs, with null,
        // which is recorded as the string null.
        run(7, object : ContextWrapper(app) { override fun getContentResolver(): ContentResolver = error("none") }, { id: String? -> heard.add("$id") })
        val reopened = shadowOf(activity).nextStartedActivity
        assertEquals(setOf("otp=1", 42, "task", "null"), heard.toSet())
        // The browser finished loading, the device id came from settings, and the reopened intent
        // carries ok with CLEAR_TOP and SINGLE_TOP.
        assertEquals("FINISHED device-1 ok ${Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP}",
            "${browser.loadState} ${AnalyticsUtils.deviceId} ${reopened.getStringExtra("response")} ${reopened.flags}")
    }

    @Test
    fun upiAndHostCallbacks() {
        val fragment = PaymentResponseUpiSdkFragment()
        val upi: UpiIntentCallback = CallbackAdapter(fragment, 0)
        // Before the fragment is added the adapter reports it inactive; after commitNow it reports
        // it active.
        heard.add(upi.isFragmentActive())
        activity.supportFragmentManager.beginTransaction().add(fragment, "upi").commitNow()
        heard.add(upi.isFragmentActive())
        upi.handleResponse("upi://paid", "ok")
        heard.add(fragment.lastResponse!!)
        val promise = com.facebook.react.bridge.d()
        fun answer() = (promise.value as ResultMap).run { heard.add(get("tokenId") ?: (get("error") as ResultMap).get("message")!!) }
        // Success records the token id and error records the exception message, both read back
        // from promise.value.
        CallbackAdapter(promise, 0).run { onSuccess(com.stripe.android.model.Token("tok")); answer(); onError(Exception("boom")); answer() }
        val stripe = com.reactnativestripesdk.h0()
        run(16, kotlin.jvm.internal.Ref.ObjectRef<Activity>().apply { element = activity }, stripe)
        // Id 16 finishes the activity held in the ref and sets stripe.D.
        heard.add(activity.isFinishing && stripe.D)
        // Completes only if id 22 resumes the continuation it is given; otherwise withTimeout
        // fails after 5 s.
        runBlocking { withTimeout(5000) { suspendCancellableCoroutine<Unit> { run(22, it, Dispatchers.Default) } } }
        // Builds a completed PrintJob through its two-argument constructor by reflection.
        val done = PrintJob::class.java.declaredConstructors.first { it.parameterCount == 2 }.apply { isAccessible = true }
            .newInstance(PrintJobInfo().apply { state = PrintJobInfo.STATE_COMPLETED }, null) as PrintJob
        // For the completed job id 23 reports true with no error; with no job it reports false
        // with Unable to print. Id 24 then reports late with the same flag, and polling[0] ends
        // false both times.
        for (job in listOf(done, null)) {
            val task = net.nfet.flutter.printing.f({ _, ok, err -> heard.add("$ok $err") }, job)
            val polling = booleanArrayOf(true).also { run(23, task, it) }
            run(24, task, Exception("late"))
            heard.add(polling[0])
        }
        assertEquals(listOf(false, true, "upi://paid" to "ok", "tok", "boom", true,
            "true null", "true late", false, "false Unable to print", "false late", false), heard.toList())
    }

    @Test
    fun hostBridges() {
        val captcha = com.stripe.hcaptcha.webview.e(object : com.stripe.hcaptcha.webview.e.Listener {
            override fun onSuccess(token: String) { heard.add(token) }
            override fun onFailure(error: com.stripe.hcaptcha.f) { heard.add(error.error) }
        })
        run(17, captcha, com.stripe.hcaptcha.e.SESSION_TIMEOUT)
        run(18, captcha, "token")
        val sources = List(2) { com.google.android.gms.tasks.i() }
        // Ids 19 and 20 complete one source each, with core and with the value built from app.
        run(19, "core", sources[0])
        run(20, com.google.firebase.g("app"), sources[1])
        sources.forEach { heard.add(it.result!!) }
        run(21, io.flutter.plugins.webviewflutter.JavaScriptChannel("ch") { name, msg -> heard.add("$name:$msg") }, "hi")
        // Id 25 copies the input stream into the output stream.
        val out = java.io.ByteArrayOutputStream().also { run(25, "copy".byteInputStream(), it) }
        // Id 26 feeds the input to cat's stdin; readText returns only after cat exits, which needs
        // that stdin closed.
        val cat = ProcessBuilder("cat").start().also { run(26, it, "piped".byteInputStream()) }
        heard.add(out.toString() + cat.inputStream.bufferedReader().readText())
        val processor = org.apache.tika.pipes.async.AsyncProcessor()
        // Id 27 stores the counter's three items as totalToProcess, read back as 3L.
        run(27, processor, org.apache.tika.pipes.pipesiterator.TotalCounter(listOf(1, 2, 3)))
        heard.add(processor.totalToProcess)
        assertEquals(listOf(com.stripe.hcaptcha.e.SESSION_TIMEOUT, "token", "core", "app", "ch:hi", "copypiped", 3L), heard.toList())
    }

    @Test
    fun viewHelpers() {
        val text = TextView(activity)
        // Large auto-size gives a maximum of 32, recorded before small auto-size changes the range
        // to 12 to 14.
        ActivityViewHelper.applyLargeAutoSize(text)
        heard.add(text.autoSizeMaxTextSize)
        ActivityViewHelper.applySmallAutoSize(text)
        val flutter = io.flutter.embedding.android.FlutterView(activity).also { ActivityViewHelper.markImportantForAutofill(it) }
        val structure = android.view.contentcapture.ViewNode.ViewStructureImpl(text).also { ActivityViewHelper.setAutofillTypeText(it) }
        // Registers a receiver for the SMS-retrieved action, guarded by the SEND permission and
        // flagged exported.
        OtpParser.getInstance(activity).startListening {}
        val receiver = shadowOf(app).registeredReceivers.single { it.intentFilter.hasAction(OtpParser.SMS_RETRIEVED_ACTION) }
        assertEquals(listOf(32, 12, 14, View.IMPORTANT_FOR_AUTOFILL_YES, View.AUTOFILL_TYPE_TEXT,
            "com.google.android.gms.auth.api.phone.permission.SEND", Context.RECEIVER_EXPORTED), heard + listOf(text.autoSizeMinTextSize,
            text.autoSizeMaxTextSize, flutter.importantForAutofill, structure.node.autofillType, receiver.broadcastPermission, receiver.flags))
    }
}
