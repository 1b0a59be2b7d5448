/*
 * Shared UI helpers held in one object for the whole process. At most one snackbar, one tooltip
 * popup and one progress dialog are kept in its fields. Each show method dismisses the previous
 * one before storing the new one, so a hide call from any screen closes what another screen
 * showed. The colour helpers go through colorOf. A listener returned by attachViewTreeListener
 * must be passed back to removeViewTreeListener with the same sheet to stop it.
 */
package com.payu.ui.model.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.payu.ui.R
import com.payu.ui.model.models.ToolTipModel

object ViewUtils {
    var snackBar: Snackbar? = null
    var toolTip: PopupWindow? = null
    var progressDialog: Dialog? = null

    /**
     * defaultColor is a colour resource id, not a colour value. It is used for a null string or
     * any string the validator rejects, so parseColor only sees strings that passed validation.
     */
    private fun colorOf(context: Context, color: String?, defaultColor: Int): Int =
        if (HexColorValidator.validate(color)) Color.parseColor(color) else context.getColor(defaultColor)

    fun showSnackBar(message: String, icon: Int, activity: Activity) {
        dismissSnackBar()
        // The snackbar attaches to the activity's content view. icon is a drawable resource placed
        // at the start of the text, and the zeros leave the other three sides empty.
        snackBar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).apply {
            view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
            show()
        }
    }

    fun dismissSnackBar() {
        snackBar?.dismiss()
        snackBar = null
    }

    fun showImageToolTip(activity: Activity, anchor: View?, sheet: View?, model: ToolTipModel) {
        // Falls back from anchor to sheet. With both null it returns before hideToolTip, so a
        // tooltip already showing stays up.
        val target = anchor ?: sheet ?: return
        hideToolTip()
        val view = LayoutInflater.from(activity).inflate(R.layout.payu_layout_tooltip, null)
        view.findViewById<TextView>(R.id.tvToolTipTitle).text = model.title
        view.findViewById<TextView>(R.id.tvToolTipDescription).text = model.description
        view.findViewById<ImageView>(R.id.ivToolTip).setImageResource(model.image)
        toolTip = PopupWindow(view, -2, -2, true).apply { showAsDropDown(target) }
    }

    fun hideToolTip() {
        toolTip?.dismiss()
        toolTip = null
    }

    /**
     * True only when a network is active and connected. With no active network the chain yields
     * null, which the == true check turns into false.
     */
    fun isInternetAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    fun hideSoftKeyboardFromToken(activity: Activity, view: View?) {
        // Prefers the given view's window token, then the focused view's token. With neither there
        // is nothing to hide, and it returns.
        val token = (view ?: activity.currentFocus)?.windowToken ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(token, 0)
    }

    fun hideSoftKeyboard(activity: Activity) = hideSoftKeyboardFromToken(activity, activity.window.decorView)

    fun showProgressDialog(activity: Activity) {
        hideProgressDialog()
        progressDialog = Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            // The dialog is not cancelable, so back and outside taps leave it up. Only
            // hideProgressDialog or a later showProgressDialog removes it.
            setCancelable(false)
            show()
        }
    }

    fun hideProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    fun updateBackgroundColor(context: Context, view: View?, color: String?, defaultColor: Int) {
        view?.setBackgroundColor(colorOf(context, color, defaultColor))
    }

    fun updateButtonTextColor(button: Button?, color: String?) {
        // Unlike the other colour helpers there is no fallback: a rejected string leaves the
        // button's current text colour.
        if (HexColorValidator.validate(color)) button?.setTextColor(Color.parseColor(color))
    }

    fun updateTextColor(context: Context, textView: TextView?, color: String?, defaultColor: Int) {
        textView?.setTextColor(colorOf(context, color, defaultColor))
    }

    fun updateSVGColor(context: Context, drawable: Drawable, color: String?, defaultColor: Int) {
        drawable.setTint(colorOf(context, color, defaultColor))
    }

    fun updateSVGColor(context: Context, imageView: ImageView, color: String?, defaultColor: Int) {
        imageView.setColorFilter(colorOf(context, color, defaultColor))
    }

    fun enableView(view: View?) {
        view?.isEnabled = true
        view?.alpha = 1f
    }

    fun disableView(view: View?) {
        view?.isEnabled = false
        view?.alpha = 0.5f
    }

    /** Keeps the overlay as tall as the sheet while it lays out; only a new height lays it out again. */
    fun attachViewTreeListener(sheet: View?, overlay: View?): ViewTreeObserver.OnGlobalLayoutListener {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            // Example: a 600 px sheet with a 400 px overlay sets the overlay to 600, which
            // triggers another layout pass. In that pass the heights match and nothing is set, so
            // the listener does not loop.
            if (sheet != null && overlay != null && overlay.layoutParams.height != sheet.height) overlay.layoutParams = overlay.layoutParams.apply { height = sheet.height }
        }
        sheet?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
        return listener
    }

    fun removeViewTreeListener(listener: ViewTreeObserver.OnGlobalLayoutListener?, sheet: View?) {
        sheet?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
    }
}
