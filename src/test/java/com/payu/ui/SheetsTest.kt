/*
 * Tests that view-model LiveData fields drive the checkout's sheets, status texts, progress,
 * snackbars, overlay, tooltips, keyboard, app bar and pay button. Values set on the main thread
 * reach active observers at once, so most assertions follow directly. idleMainLooper is needed
 * only where a fragment transaction or layout pass must run. Some results land in statics, such as
 * InternalConfig.isPaymentOptionSelected and ViewUtils.snackBar, toolTip and progressDialog.
 */
package com.payu.ui

import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import com.payu.base.models.InternalConfig
import com.payu.support.openCheckout
import com.payu.ui.model.managers.BottomSheetManager
import com.payu.ui.model.models.SnackBarModel
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.activities.CheckoutActionListener
import com.payu.ui.viewmodel.Event
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class SheetsTest {
    @Test
    fun sheetsOpenAndCloseByKind() {
        val a = openCheckout().activity
        val vm = a.viewModel!!
        val active = RoundedCornerBottomSheet.newInstance(R.layout.payu_layout_tooltip)
        // The sheet is added once the transaction runs and removed by dismissActiveSheet.
        vm.activeSheet.value = active
        idleMainLooper()
        assertTrue(active.isAdded)
        vm.dismissActiveSheet.value = true
        idleMainLooper()
        assertFalse(active.isAdded)
        var filled: View? = null
        // The callback receives the view inflated from the layout.
        vm.layoutToShow.value = R.layout.payu_layout_tooltip to BottomSheetManager { filled = it }
        idleMainLooper()
        assertNotNull(filled)
        vm.l1Sheet.value = R.layout.payu_layout_mandate_details to null
        // The false makes the secondary sheet not cancelable.
        vm.secondarySheet.value = R.layout.payu_layout_tooltip to false
        idleMainLooper()
        val l1 = a.bottomSheet!!
        val second = a.secondaryBottomSheet!!
        assertFalse(second.isCancelable)
        // Action 0 on the header closes only the L1 sheet and clears bottomSheetType; action 1
        // then closes the secondary one.
        CheckoutActionListener(a, 0).onClick(a.headerView)
        idleMainLooper()
        assertTrue(!l1.isAdded && second.isAdded && a.bottomSheetType == null)
        CheckoutActionListener(a, 1).onClick(a.headerView)
        idleMainLooper()
        assertFalse(second.isAdded)
        vm.flagEvent.value = Event(true)
        vm.secondarySheet.value = R.layout.payu_layout_mandate_details to true
        // After flagEvent, a new secondarySheet value leaves the same instance in place.
        assertSame(second, a.secondaryBottomSheet)
        // The second option row marks a payment option selected and shows the dialog; its close
        // icon hides it, and clearPaymentOption resets the flag.
        a.findViewById<LinearLayout>(R.id.paymentOptionsList).getChildAt(1).performClick()
        assertTrue(InternalConfig.isPaymentOptionSelected && a.bottomSheetDialog!!.isShowing)
        a.bottomSheetDialog!!.findViewById<View>(R.id.ivSheetClose)!!.performClick()
        assertFalse(a.bottomSheetDialog!!.isShowing)
        vm.clearPaymentOption.value = true
        assertFalse(InternalConfig.isPaymentOptionSelected)
    }

    @Test
    fun progressMessagesOverlayAndBars() {
        val c = openCheckout()
        val a = c.activity
        val vm = a.viewModel!!
        vm.statusText.value = "Paying"
        vm.progress.value = 40
        vm.message.value = "Hold on"
        vm.notice.value = "Offer ends"
        vm.hideHeaderInfo.value = true
        // Each of the four fields appears verbatim in its view.
        assertEquals("Paying|40|Hold on|Offer ends", "${a.statusText!!.text}|${a.progressBar!!.progress}|${a.messageText!!.text}|${a.noticeText!!.text}")
        // A message shows its group and hides the alternate one; hideHeaderInfo hides the header
        // info.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, View.GONE),
            listOf(a.messageGroup, a.alternateGroup, a.noticeText, a.headerInfoView).map { it!!.visibility })
        vm.showProgress.value = true
        assertTrue(a.progressBar!!.isIndeterminate && a.progressBar!!.visibility == View.VISIBLE)
        vm.showProgress.value = false
        assertEquals(View.GONE, a.progressBar!!.visibility)
        // Reads the static snackbar's Material text view, which both the event path and the model
        // path fill.
        val snack = { ViewUtils.snackBar!!.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString() }
        vm.snackBarEvent.value = Event("Offline")
        assertEquals("Offline", snack())
        vm.snackBarModel.value = SnackBarModel("Saved", R.drawable.payu_cards_placeholder)
        assertEquals("Saved", snack())
        // The same Event set twice toggles: the first shows the overlay, the second hides it.
        val shown = Event(true)
        vm.overlay.value = shown
        assertEquals(View.VISIBLE, a.overlayView!!.visibility)
        vm.overlay.value = shown
        assertEquals(View.GONE, a.overlayView!!.visibility)
        vm.toolTip.value = ToolTipModel("CVV", "3 digits", R.drawable.payu_cards_placeholder)
        assertNotNull(ViewUtils.toolTip)
        vm.hideToolTip.value = true
        assertNull(ViewUtils.toolTip)
        val imm = a.getSystemService(InputMethodManager::class.java)
        imm.showSoftInput(a.phoneNumberField, 0)
        vm.hideKeyboard.value = true
        assertFalse(shadowOf(imm).isSoftInputVisible)
        // With the action bar displayed, the title option stays off.
        vm._shouldDisplayActionBar.value = true
        assertEquals(0, a.supportActionBar!!.displayOptions and ActionBar.DISPLAY_SHOW_TITLE)
        // Collapsing moves the app bar up by the header's height once layout has run.
        vm.expandAppBar.value = false
        idleMainLooper()
        assertEquals(-a.headerLayout!!.height, a.appBarMain!!.top)
        // Picks the third option row, which the last assertion ties to UPI, then loads a plain
        // fragment before paying.
        a.findViewById<LinearLayout>(R.id.paymentOptionsList).getChildAt(2).performClick()
        c.apiLayer.loadFragment(Fragment())
        idleMainLooper()
        a.payCta!!.performClick()
        // Runs one task so the progress dialog is caught while showing; idling the rest dismisses
        // it and nulls the static.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(ViewUtils.progressDialog!!.isShowing)
        idleMainLooper()
        assertNull(ViewUtils.progressDialog)
        // Payment ends with one listener event whose text includes ;mode=UPI; and the activity
        // finishing.
        assertTrue(a.isFinishing && c.listener.events.single().contains(";mode=UPI;"))
    }
}
