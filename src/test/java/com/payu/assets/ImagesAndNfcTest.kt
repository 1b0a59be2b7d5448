/*
 * Robolectric tests of image loading and the NFC card reader, run against an in-process HTTP
 * handler whose address is base. They cover an SVG merchant logo and a PNG card icon, and the
 * delivery of one option icon to a form fragment, an external fragment and a view model. They also
 * check that failed fetches leave no image, that failed or cancelled smart-card list downloads
 * leave no file, and that an NFC read fills the card form. The handler counts list requests and
 * holds the slow response on a latch until the test releases it.
 */
package com.payu.assets

import android.content.Intent
import android.graphics.drawable.*
import android.widget.*
import com.payu.base.models.*
import com.payu.nfc.*
import com.payu.nfc.model.CardDetails
import com.payu.nfc.utils.*
import com.payu.nfc.view.NFCActivity
import com.payu.socketverification.socketclient.engineio.client.transports.CallbackAdapter
import com.payu.support.*
import com.payu.ui.view.fragments.PaymentFragment
import com.payu.ui.viewmodel.PaymentOptionViewModel
import java.io.File
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ImagesAndNfcTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Counts /list.txt requests, so the NFC test can show that the list is fetched once across two
     * reader launches.
     */
    private val listHits = java.util.concurrent.atomic.AtomicInteger()
    /**
     * Holds /slow.txt after its first bytes are flushed, until the cancel test counts down and
     * lets the last byte go out.
     */
    private val release = CountDownLatch(1)
    private val base = serve { ex ->
        when (ex.requestURI.path) {
            "/card.png" -> ex.sendResponseHeaders(200, 0).also {
                javax.imageio.ImageIO.write(java.awt.image.BufferedImage(1100, 2100, 1), "png", ex.responseBody) }
            "/logo.svg" -> ex.reply("<svg xmlns='http://www.w3.org/2000/svg' width='8' height='8'/>")
            "/list.txt" -> ex.reply("# ATRs\n\tOrphan\nhttp://x\n\n3B 8F 80 01 90 00\n\tCard A\n3b 02 14 50\n\tCard B\n").also { listHits.incrementAndGet() }
            "/slow.txt" -> ex.reply("partial").also { ex.responseBody.flush(); release.await(); ex.responseBody.write(9) }
            else -> ex.sendResponseHeaders(404, -1)
        }
    }

    private fun startNfc(url: String?) = Robolectric.buildActivity(NFCActivity::class.java,
        Intent(app, NFCActivity::class.java).putExtra(NFCActivity.EXTRA_SMARTCARD_LIST_URL, url)).setup().get()

    /**
     * Clears the shared status first, so a value left from an earlier step cannot end the wait at
     * once.
     */
    private fun statusAfter(start: () -> Unit): NfcStatus? {
        NfcState.readStatus = null
        start()
        idleUntil { NfcState.readStatus != null }
        return NfcState.readStatus
    }

    @Test
    fun logoAndCardIcon() {
        val checkout = openCheckout(config = CheckoutConfig(merchantLogoUrl = "$base/logo.svg")).activity
        val logo = checkout.findViewById<ImageView>(R.id.img_merchant_logo)
        idleUntil { logo.drawable is PictureDrawable }
        checkout.viewModel!!.savedCardSheet.value = SavedCardOption("HDFC", "4111111111111111", null, imageURL = "$base/card.png")
        val icon = checkout.findViewById<ImageView>(R.id.ivPaymentOptionIcon)
        idleUntil { icon.drawable is BitmapDrawable }
        // The served card image is 1100 by 2100 pixels, so the icon is expected at exactly half
        // its size on each side.
        assertEquals(550 to 1050, (icon.drawable as BitmapDrawable).bitmap.run { width to height })
    }

    @Test
    fun iconKindsAndFailedFetches() {
        val api = com.payu.checkoutpro.layers.PayUbizApiLayer(PayUPaymentParams("1"), CheckoutConfig(), com.payu.backend.PaymentBackend())
        val form = PaymentFragment().apply { iconImageView = ImageView(app) }
        val external = com.payu.ui.view.fragments.olw.PaymentExternalFragment().apply { iconImageView = ImageView(app) }
        val model = PaymentOptionViewModel()
        for (adapter in listOf(CallbackAdapter(form, 2), CallbackAdapter(external, 3), CallbackAdapter(model, 0)))
            api.getImageForPaymentOption(ImageParam(PaymentOption("Visa", "CARD", "$base/card.png"), false, 0), adapter)
        // All three receivers must get an image from the same URL before the failure cases run.
        idleUntil { form.iconImageView!!.drawable != null && external.iconImageView!!.drawable != null && model.paymentOptionImage.value != null }
        val none = PaymentOptionViewModel()
        for (url in listOf("not a url", "$base/missing.png"))
            // One address cannot be parsed and the other is a path the handler answers with 404.
            // Awaiting the executor and then idling the main looper lets any posted result arrive
            // before the null check.
            com.payu.assetprovider.task.ImageFetcher(CallbackAdapter(none, 0)).run { execute(url); executor.awaitTermination(5, TimeUnit.SECONDS) }
        ShadowLooper.idleMainLooper()
        assertNull(none.paymentOptionImage.value)
    }

    @Test
    fun failedOrCancelledDownload() {
        val file = File(app.filesDir, "smartcard_list.txt")
        // A list address that answers 404 ends the read as FAILED without writing the list file.
        assertEquals(NfcStatus.FAILED, statusAfter { startNfc("$base/gone.txt") })
        assertFalse(file.exists())
        val downloader = com.payu.nfc.tasks.SmartcardListDownloader(app, android.os.Bundle())
        assertEquals(NfcStatus.FAILED, statusAfter {
            downloader.execute("$base/slow.txt")
            // The file appears once the partial body is being written; cancelling and then
            // releasing the latch must still end FAILED and delete the file.
            idleUntil { file.exists() }
            downloader.cancelled.set(true)
            release.countDown()
        })
        assertFalse(file.exists())
    }

    @Test
    fun nfcReadFillsForm() {
        val checkout = openCheckout(config = CheckoutConfig(smartcardListUrl = "$base/list.txt")).activity
        checkout.findViewById<LinearLayout>(R.id.paymentOptionsList).getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
        val form = checkout.activeBottomSheet as PaymentFragment
        form.requireView().findViewById<Button>(R.id.btnReadCard).performClick()
        val read = Shadows.shadowOf(checkout).nextStartedActivity
        lateinit var nfc: NFCActivity
        // Each of the two reader launches must succeed while the list counter stays at one.
        repeat(2) { assertEquals(NfcStatus.SUCCESS, statusAfter { nfc = Robolectric.buildActivity(NFCActivity::class.java, read).setup().get() }) }
        assertEquals(1, listHits.get())
        // Each key is the first four bytes of a listed ATR, upper-cased without spaces, so "3b 02
        // 14 50" becomes "3B021450". The comment, orphan name and URL lines add no entry.
        assertEquals(mapOf("3B8F8001" to "Card A", "3B021450" to "Card B"), NfcAtrUtils.cardNames)
        for ((card, month, year) in listOf(Triple("4111111111111111", "07", "2027"), Triple("5500000000000004", "08", "27"))) {
            com.payu.nfc.reader.NfcCardReader.onCardTapped(CardDetails(card, month, year))
            ShadowLooper.idleMainLooper()
            assertEquals("$card 07/27", "${form.cardNumberText!!.text} ${form.expiryText!!.text}")
        }
        assertEquals("Card read", nfc.findViewById<TextView>(R.id.tv_nfc_status).text.toString())
        nfc.onBackPressed()
        // Back press finishes only the reader activity; the card form stays attached.
        assertTrue(nfc.isFinishing && form.isAdded)
    }
}
