package com.payu.commonui.utils

import android.app.Activity
import android.view.WindowManager

object CommonUIViewUtils {
    /** Secure layouts (OTP entry) are kept out of screenshots and recents. */
    @JvmStatic
    fun updateLayoutSecurity(activity: Activity, secure: Boolean) {
        if (secure) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
