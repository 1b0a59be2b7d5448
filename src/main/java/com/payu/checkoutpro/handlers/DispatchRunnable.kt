/*
 * Runs one of many deferred actions, chosen by taskId, after casting resultArg and callback to the
 * types that branch expects. Being a Runnable, it does nothing until run, so whoever posts or
 * executes it decides which thread the branch runs on. Branch 0 chains into branch 1: it builds a
 * fragment from a function and posts a new runnable to the holder's main handler. That runnable
 * passes the fragment on and then stops the worker looper. Most other branches forward the pair to
 * one listener or static helper, or update shared state such as NfcState. Nothing checks the
 * pairing, so wrong argument types for a taskId fail with ClassCastException at run time.
 */
package com.payu.checkoutpro.handlers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.print.PrintJobInfo
import android.provider.Settings
import androidx.fragment.app.Fragment
import com.payu.assetprovider.enums.DrawableType
import com.payu.assetprovider.model.ImageDetails
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.ErrorResponse
import com.payu.base.models.PaymentModel
import com.payu.checkoutpro.layers.PayUbizApiLayer
import com.payu.checkoutpro.models.CheckoutProModel
import com.payu.custombrowser.util.BrowserLogger
import com.payu.custombrowser.util.CustomBrowserController
import com.payu.custombrowser.util.LoadState
import com.payu.india.Tasks.base.AsyncTaskCallback
import com.payu.nfc.NfcState
import com.payu.nfc.R
import com.payu.nfc.model.CardDetails
import com.payu.nfc.tasks.SmartcardListDownloader
import com.payu.nfc.tasks.base.NfcTaskStatus
import com.payu.nfc.utils.NfcAtrUtils
import com.payu.nfc.utils.NfcStatus
import com.payu.nfc.view.NFCActivity
import com.payu.otpassist.network.PayUAsyncTaskResponse
import com.payu.otpassist.network.PayUNetworkData
import com.payu.otpassist.network.PayUNetworkHandler
import com.payu.otpassist.viewmodel.OtpViewModel
import com.payu.socketverification.core.base.PayUAsyncTask
import com.payu.ui.SdkUiInitializer
import com.payu.ui.UiStateHolder
import com.payu.ui.model.utils.AnalyticsUtils
import com.payu.ui.model.utils.Utils
import com.payu.ui.view.activities.CheckoutActivity
import com.payu.ui.view.fragments.PaymentFragment
import com.payu.ui.viewmodel.GvQuickPayCallback
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.apache.commons.io.IOUtils
import org.apache.tika.embedder.ExternalEmbedder
import org.apache.tika.parser.external.ExternalParser
import org.apache.tika.pipes.async.AsyncProcessor
import org.apache.tika.pipes.pipesiterator.TotalCounter

/**
 * Runs one of several deferred actions, picked by [taskId], on its two arguments.
 */
class DispatchRunnable(
    @JvmField val taskId: Int,
    @JvmField val resultArg: Any?,
    @JvmField val callback: Any?
) : Runnable {

    /**
     * Fixes taskId at 1 and takes the holder first. The holder is stored as callback and the
     * fragment as resultArg, which is the layout branch 1 reads.
     */
    constructor(callback: UiStateHolder, resultArg: Fragment) : this(1, resultArg, callback)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Negative ids and any id above 26 fall into the else branch.
        when (taskId) {
            0 -> {
                // The fragment is created on whatever thread runs this branch. Posting branch 1 to
                // the main handler means loadNextState runs on the main looper.
                val fragment = (resultArg as () -> Any?).invoke() as Fragment
                val holder = callback as UiStateHolder
                (holder.mainHandler as Handler).post(DispatchRunnable(holder, fragment))
            }
            1 -> {
                val holder = callback as UiStateHolder
                val apiLayerHolder = holder.apiLayerHolder
                // When there is no api layer, no state is loaded, but the worker looper is still
                // quit below.
                if (apiLayerHolder != null) {
                    val transactionListener = (apiLayerHolder.get() as PayUbizApiLayer).baseTransactionListener
                    transactionListener?.loadNextState(resultArg as Fragment)
                }
                (holder.workerHandler as Handler?)?.looper?.quitSafely()
            }
            2 -> PayUbizApiLayer.invokeCallback(resultArg as (Any?) -> Unit, callback as PayUbizApiLayer)
            3 -> {
                val imageDetails = callback as ImageDetails
                val drawableType =
                    when (imageDetails.drawableType!!) {
                        DrawableType.PictureDrawable -> com.payu.base.models.DrawableType.PictureDrawable
                        DrawableType.Bitmap -> com.payu.base.models.DrawableType.Bitmap
                    }
                val baseImageDetails = com.payu.base.models.ImageDetails(drawableType, imageDetails.image)
                (resultArg as OnFetchImageListener).onImageGenerated(baseImageDetails)
            }
            // Branches 4 to 6 drop the call without notice when the model has no transaction
            // listener.
            4 -> (resultArg as CheckoutProModel).transactionListener?.onError(callback as ErrorResponse)
            5 -> (resultArg as CheckoutProModel).transactionListener?.loadNextState(callback as Fragment)
            6 -> (resultArg as CheckoutProModel).transactionListener?.loadNextState(callback as PaymentModel)
            7 -> {
                val context = resultArg as Context
                val callbackListener = callback as (String?) -> Unit
                try {
                    // Reads ANDROID_ID. If the read throws anything, including an Error, the
                    // callback receives null instead.
                    val installationIDStr: String? =
                        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    callbackListener.invoke(installationIDStr)
                } catch (e: Exception) {
                    callbackListener.invoke(null)
                } catch (e: Throwable) {
                    callbackListener.invoke(null)
                }
            }
            8 -> {
                val controller = resultArg as CustomBrowserController
                val response = callback as String?
                controller.loadState = LoadState.FINISHED
                BrowserLogger.log("Class Name: " + CustomBrowserController::class.java.canonicalName + "Res " + response)
            }
            9 -> (resultArg as AsyncTaskCallback).onPostExecute(callback)
            10 -> {
                val downloader = resultArg as SmartcardListDownloader
                val file = callback as File?
                downloader.status = NfcTaskStatus.FINISHED
                // Success needs both a file and bankAppsParams. If bankAppsParams is null,
                // readStatus is not touched on either path.
                if (file != null && downloader.bankAppsParams != null) {
                    downloader.logger.debug("File downloaded successfully..")
                    NfcState.readStatus = NfcStatus.SUCCESS

                    var currentATR: String? = null
                    var lineNumber = 0
                    var stream: FileInputStream? = null
                    var streamReader: InputStreamReader? = null
                    var reader: BufferedReader? = null
                    try {
                        stream = FileInputStream(file)
                        streamReader = InputStreamReader(stream, "UTF-8")
                        reader = BufferedReader(streamReader)
                        while (true) {
                            val lineContent = reader.readLine() ?: break
                            lineNumber++
                            // Skip over comments, blank lines and lines with links
                            if (lineContent.startsWith("#") || lineContent.trim { it <= ' ' }.isEmpty() || lineContent.contains(
                                    "http"
                                )
                            ) {
                                continue
                            }

                            // A tab-indented line is a card name for the most recent ATR line. Tab
                            // lines that come before any ATR line fall through to the warning.
                            if (lineContent.startsWith("\t") && currentATR != null) {
                                // Parse the names of the smart-cards..
                                NfcAtrUtils.cardNames.put(
                                    currentATR,
                                    lineContent.replace("\t", "").trim { it <= ' ' })
                            } else if (lineContent.startsWith("3")) {
                                // Parse the atr value, dropping a trailing 9000
                                currentATR = org.apache.commons.lang3.StringUtils.deleteWhitespace(lineContent.uppercase(Locale.getDefault()))
                                    .replace("9000\$".toRegex(), "")
                            } else {
                                NfcAtrUtils.logger.warn("Encountered unexpected line in atr list: currentATR=" + currentATR + " Line(" + lineNumber + ") = " + lineContent)
                            }
                        }
                    } catch (e: IOException) {
                        // By the time this rethrows, readStatus is already SUCCESS and the finally
                        // block still closes the readers.
                        throw RuntimeException(e)
                    } finally {
                        // Closed from the outermost reader inward. closeQuietly skips nulls and
                        // ignores close errors, so a stream that was never opened is harmless
                        // here.
                        IOUtils.closeQuietly(reader)
                        IOUtils.closeQuietly(streamReader)
                        IOUtils.closeQuietly(stream)
                    }
                } else {
                    downloader.logger.debug("File download failed...")
                    if (downloader.bankAppsParams != null) NfcState.readStatus = NfcStatus.FAILED
                }
            }
            11 -> {
                (resultArg as NFCActivity).showReadingState(
                    R.drawable.payu_nfc_success,
                    R.drawable.payu_nfc_reading_success_icon,
                    R.string.payu_read_success_text,
                    false)

                // The success screen is shown above whether or not a payment fragment is
                // registered. Fields are filled only when one is.
                val fragmentHolder = NfcState.fragmentHolder
                if (fragmentHolder != null) {
                    val cardDetails = callback as CardDetails
                    var expiryYear = ""
                    val fullExpiryYear = cardDetails.expiryYear
                    // Only a four-character year is shortened, to its last two characters: "1234"
                    // becomes "34". Any other length leaves it empty, so the expiry field is not
                    // written.
                    if (fullExpiryYear != null && fullExpiryYear.length == 4)
                        expiryYear = fullExpiryYear.substring(2, 4)
                    val cardNumber = cardDetails.cardNumber
                    val uiUpdateListener = fragmentHolder.get() as PaymentFragment
                    if (cardNumber.isNotEmpty())
                        uiUpdateListener.cardNumberText?.setText(cardNumber)
                    val expiryMonth = cardDetails.expiryMonth
                    // Written as month/year, for example month "07" and year "34" give "07/34".
                    if (expiryMonth.isNotEmpty() && expiryYear.isNotEmpty()) {
                        uiUpdateListener.expiryText?.setText("$expiryMonth/$expiryYear")
                    }
                    // Logged whenever a fragment is present, even if neither field was filled.
                    AnalyticsUtils.logNFCImpression(
                        uiUpdateListener.activity as Context,
                        "NFC Card Details Filled"
                    )
                }
            }
            12 -> PayUNetworkHandler.deliverResponse(
                resultArg as PayUAsyncTaskResponse,
                callback as PayUNetworkData
            )
            13 -> {
                val res = callback as String?
                val viewModel = resultArg as OtpViewModel
                // The response is stored on the view model first. The intent also carries it as
                // the "response" extra.
                viewModel.response = res
                val hostActivity = viewModel.hostActivity
                if (hostActivity != null) {
                    val intent = Intent(hostActivity, hostActivity.javaClass)
                    // CLEAR_TOP with SINGLE_TOP on the host's own class clears activities above an
                    // existing instance and delivers the intent to it through onNewIntent instead
                    // of creating a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    intent.putExtra("response", res)
                    viewModel.hostActivity?.startActivity(intent)
                }
            }
            14 -> PayUAsyncTask.deliverResult(resultArg as PayUAsyncTask<*>, callback)
            15 -> {
                val activity = resultArg as CheckoutActivity
                val checkoutViewModel = activity.viewModel
                if (checkoutViewModel != null) {
                    // Stores the bundle, stamps lastUpdate with the current time in milliseconds,
                    // then requests config and payment options. If getApiLayer returns null,
                    // nothing is fetched.
                    checkoutViewModel.bundleParams = callback as Bundle?
                    checkoutViewModel.lastUpdate.setValue(System.currentTimeMillis())
                    SdkUiInitializer.getApiLayer()?.fetchConfig()
                    SdkUiInitializer.getApiLayer()?.fetchPaymentOptions(
                        checkoutViewModel,
                        GvQuickPayCallback(checkoutViewModel, 6)
                    )
                }
                val offerViewModel = activity.viewModel
                // The offer fetch uses the current hash and passes 5 to GvQuickPayCallback, while
                // the payment-options fetch passes 6.
                if (offerViewModel != null) {
                    // Offers are not fetched for SI transactions
                    if (!Utils.isSiTxn()) {
                        val currentHash = offerViewModel.getCurrentHash()
                        SdkUiInitializer.getApiLayer()?.fetchOfferDetails(
                            false, currentHash, GvQuickPayCallback(offerViewModel, 5)
                        )
                    }
                }
            }
            16 -> {
                // The activity comes out of a captured reference. If the reference holds null,
                // neither finish nor the flag update happens.
                val activity = (resultArg as Ref.ObjectRef<*>).element as Activity?
                if (activity != null) {
                    activity.finish()
                    (callback as com.reactnativestripesdk.h0).D = true
                }
            }
            // Branches 17 and 18 report to the same resultArg type. 17 wraps callback into a
            // failure value, and 18 passes callback as a string to onSuccess.
            17 -> (resultArg as com.stripe.hcaptcha.webview.e).b.onFailure(
                com.stripe.hcaptcha.f(callback as com.stripe.hcaptcha.e, null)
            )
            18 -> (resultArg as com.stripe.hcaptcha.webview.e).b.onSuccess(callback as String)
            // Branches 19 to 21, 25, 26 and else hand both values to a static helper of the named
            // class. 19 passes them in the opposite order to the fields.
            19 -> FlutterFirebaseCorePlugin.m(callback as com.google.android.gms.tasks.i, resultArg as String)
            20 -> FlutterFirebasePluginRegistry.b(
                resultArg as com.google.firebase.g,
                callback as com.google.android.gms.tasks.i
            )
            21 -> JavaScriptChannel.a(resultArg as JavaScriptChannel, callback as String)
            // resumeUndispatched resumes the continuation on the thread running this branch,
            // without going through the dispatcher's dispatch step.
            22 -> (resultArg as kotlinx.coroutines.CancellableContinuation<Unit>).apply { (callback as kotlinx.coroutines.CoroutineDispatcher).resumeUndispatched(Unit) }
            23 -> {
                val printJob = resultArg as net.nfet.flutter.printing.f
                val job = printJob.c
                // A missing print job counts as failed.
                val statusValue = if (job == null) PrintJobInfo.STATE_FAILED else job.info.state
                val isStillPolling = callback as BooleanArray
                val listener = printJob.b

                // Only completed, canceled and failed end polling, by clearing the shared flag.
                // Any other state leaves it true, so the caller polls again.
                when (statusValue) {
                    PrintJobInfo.STATE_COMPLETED -> {
                        listener.a(printJob, true, null)
                        isStillPolling[0] = false
                    }

                    PrintJobInfo.STATE_CANCELED -> {
                        listener.a(printJob, false, null)
                        isStillPolling[0] = false
                    }

                    PrintJobInfo.STATE_FAILED -> {
                        // Failure is the only outcome reported with a message.
                        listener.a(printJob, false, "Unable to print")
                        isStillPolling[0] = false
                    }
                }
            }
            24 -> {
                val printJob = resultArg as net.nfet.flutter.printing.f
                val job = printJob.c
                // Reports completed only when the job exists and is completed, along with the
                // exception's message.
                val completed = job != null && job.isCompleted
                val message = (callback as Exception).message
                printJob.b.a(printJob, completed, message)
            }
            25 -> ExternalEmbedder.a(resultArg as InputStream, callback as OutputStream)
            26 -> ExternalParser.b(resultArg as Process, callback as InputStream)
            else -> AsyncProcessor.a(resultArg as AsyncProcessor, callback as TotalCounter)
        }
    }
}
