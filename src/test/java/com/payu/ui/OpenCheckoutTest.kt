package com.payu.ui

import android.view.View
import android.widget.LinearLayout
import com.payu.support.openCheckout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenCheckoutTest {
    @Test
    fun openingListsOptionsAndOffers() {
        val checkout = openCheckout().activity
        assertEquals("Coffee beans", checkout.titleText.text.toString())
        assertEquals(4, checkout.findViewById<LinearLayout>(R.id.paymentOptionsList).childCount)
        assertEquals(View.VISIBLE, checkout.offersView?.visibility)
    }
}
