/*
 * Tests how the checkout activity places fragments loaded through apiLayer.loadFragment, keeps its
 * own backstack list in step with the FragmentManager's back stack, and unwinds on header taps.
 * The three nested fragments are empty and differ only in class name, and the assertions show each
 * landing in a different place. The view-model flags popBackStack and clearBackStack act on both
 * stacks together.
 */
package com.payu.ui

import android.view.View
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.payu.base.models.InternalConfig
import com.payu.support.idleUntil
import com.payu.support.openCheckout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    class DynamicFragment : Fragment()
    class PaymentOptionFragment : Fragment()
    class CardFragment : Fragment()

    @Test
    fun fragmentsPlacedByTagAndStacked() {
        val c = openCheckout()
        val a = c.activity
        val fm = a.supportFragmentManager
        val dyn = DynamicFragment()
        /**
         * A dynamic fragment goes into its own container and hides the offers view and trust
         * badge.
         */
        c.apiLayer.loadFragment(dyn)
        idleMainLooper()
        assertSame(dyn, fm.findFragmentById(R.id.dynamic_fragment))
        assertEquals(View.GONE, a.offersView?.visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.trustBadge).visibility)
        /**
         * The factory form settles asynchronously, hence idleUntil.
         */
        c.apiLayer.loadFragment { CardFragment() }
        idleUntil { a.backstack.size == 2 }
        assertTrue(fm.findFragmentById(R.id.fragment_container) is CardFragment)
        /**
         * The card takes the main container while the dynamic fragment stays added; the option
         * list hides.
         */
        assertTrue(dyn.isAdded)
        assertEquals(View.GONE, a.listContainer?.visibility)
        c.apiLayer.loadFragment(PaymentOptionFragment())
        idleMainLooper()
        /**
         * A payment-option fragment ends up as the only fragment, yet the backstack list grows to
         * 3.
         */
        assertEquals(listOf("PaymentOptionFragment"), fm.fragments.map { it.javaClass.simpleName })
        assertEquals(3, a.backstack.size)
        a.viewModel!!.popBackStack.value = true
        idleMainLooper()
        /**
         * One pop takes an entry off both stacks: 3 becomes 2.
         */
        assertEquals(listOf(2, 2), listOf(a.backstack.size, fm.backStackEntryCount))
        a.viewModel!!.clearBackStack.value = true
        idleMainLooper()
        assertEquals(listOf(0, 0), listOf(a.backstack.size, fm.backStackEntryCount))
    }

    @Test
    fun backPopsFragmentsThenCancels() {
        val c = openCheckout()
        val a = c.activity
        val fm = a.supportFragmentManager
        val dyn = DynamicFragment()
        c.apiLayer.loadFragment(dyn)
        c.apiLayer.loadFragment(CardFragment())
        idleMainLooper()
        // The first back tap pops only the card; the dynamic fragment and the hidden list remain.
        a.headerIcon!!.performClick()
        idleMainLooper()
        assertTrue(dyn.isAdded)
        assertEquals(listOf(1, View.GONE), listOf(a.backstack.size, a.listContainer!!.visibility))
        // The second tap empties everything, shows the list and offers again and hides the bottom
        // buttons, without telling the listener.
        a.headerIcon!!.performClick()
        idleMainLooper()
        assertEquals(listOf(0, 0, 0), listOf(a.backstack.size, fm.backStackEntryCount, fm.fragments.size))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(a.listContainer, a.offersView, a.bottomButtons).map { it!!.visibility })
        assertTrue(c.listener.events.isEmpty())
        // With nothing left, back cancels with isTxnInitiated false and finishes.
        a.headerIcon!!.performClick()
        assertEquals(listOf("cancel:false"), c.listener.events)
        assertTrue(a.isFinishing)
    }

    @Test
    fun cancelPopsClosesAndResetsOffers() {
        val c = openCheckout()
        val a = c.activity
        c.apiLayer.loadFragment(CardFragment())
        idleMainLooper()
        a.findViewById<View>(R.id.tabOffers).performClick()
        a.findViewById<LinearLayout>(R.id.offersList).getChildAt(0).performClick()
        // The chosen offer is held in global InternalConfig state.
        assertNotNull(InternalConfig.selectedOfferInfo)
        // The trailing icon empties the stack, cancels and finishes in one tap, and resets the
        // global offer.
        a.trailingHeaderIcon!!.performClick()
        assertTrue(a.backstack.isEmpty())
        assertEquals(listOf("cancel:false"), c.listener.events)
        assertTrue(a.isFinishing)
        assertNull(InternalConfig.selectedOfferInfo)
    }
}
