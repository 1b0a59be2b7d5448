/*
 * Tests the checkout's first screen. It checks that CheckoutConfig colours reach the header, texts
 * and status bar, and that a merchant logo is fetched over HTTP from a local server. It also
 * covers the payment-option and offer lists, fallback to resource colours, the SI mandate link and
 * a backend error closing the screen.
 */
package com.payu.ui

import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.payu.base.models.CheckoutConfig
import com.payu.base.models.PayUPaymentParams
import com.payu.support.idleUntil
import com.payu.support.openCheckout
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class OpenCheckoutTest {
    @Test
    fun opensColouredWithLogoOptionsAndOffers() {
        // An 8 by 8 PNG made in memory, so the loaded drawable's width can be checked.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Sends the exact length, then closes the body with use.
        server.createContext("/logo.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { b -> b.write(png) } }
        server.start()
        try {
            // By the assertions the arguments are primary colour, status-bar colour, text colour
            // and logo URL.
            val a = openCheckout(config = CheckoutConfig("#6A1B9A", "#4A148C", "#FFEB3B", "http://127.0.0.1:${server.address.port}/logo.png")).activity
            assertEquals("Coffee beans", a.titleText.text.toString())
            // The 0xFF prefix makes the colour opaque, and toInt keeps the ARGB bits as a signed
            // Int.
            assertEquals(0xFF6A1B9A.toInt(), (a.headerLayout!!.background as ColorDrawable).color)
            listOf(a.headerTitleText, a.amountText!!, a.headerInfoView!!).forEach { assertEquals(0xFFFFEB3B.toInt(), it.currentTextColor) }
            assertEquals(listOf("750", "Checkout"), listOf(a.amountText!!.text, a.supportActionBar!!.title).map { it.toString() })
            assertEquals(0xFF4A148C.toInt(), a.window.statusBarColor)
            assertEquals(4, a.findViewById<LinearLayout>(R.id.paymentOptionsList).childCount)
            assertEquals(View.VISIBLE, a.offersView?.visibility)
            val logo = a.findViewById<ImageView>(R.id.img_merchant_logo)
            // The logo loads in the background, so the test polls for it.
            idleUntil { logo.drawable != null }
            assertEquals(8, logo.drawable.intrinsicWidth)
            assertEquals(View.VISIBLE, a.merchantLogoContainer?.visibility)
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun badColoursFallBack() {
        // With purple and each of these dark values, both colours come from the library's
        // resources.
        for (dark in listOf("", "#12")) {
            val a = openCheckout(config = CheckoutConfig("purple", dark)).activity
            assertEquals(a.getColor(R.color.one_payu_colorPrimary), (a.headerLayout!!.background as ColorDrawable).color)
            assertEquals(a.getColor(R.color.one_payu_colorPrimaryDark), a.window.statusBarColor)
        }
    }

    @Test
    fun siPaymentSkipsOffersAndMandateLinkShowsDetails() {
        // An SI transaction hides offers and shows the mandate text.
        val a = openCheckout(PayUPaymentParams("750", isSiTxn = true)).activity
        assertEquals(View.GONE, a.offersView?.visibility)
        val tv = a.findViewById<TextView>(R.id.tvMandate)
        assertEquals(View.VISIBLE, tv.visibility)
        (tv.text as Spanned).getSpans(0, tv.length(), ClickableSpan::class.java)[0].onClick(tv)
        ShadowLooper.idleMainLooper()
        assertNotNull(a.bottomSheet!!.requireView().findViewById<View>(R.id.tvMandateDetails))
    }

    @Test
    fun backendErrorReachesListenerAndCloses() {
        // The backend rejects the amount; openCheckout has already idled, so the error has reached
        // the listener and the activity is finishing.
        val c = openCheckout(PayUPaymentParams("abc"))
        assertEquals(listOf("error:Invalid amount: abc"), c.listener.events)
        assertTrue(c.activity.isFinishing)
    }
}
