/*
 * Static Android helpers for checkout views: uniform text auto-sizing ranges, autofill flags for a
 * FlutterView and for view structures, and registration of an exported broadcast receiver that
 * only senders holding a named permission can reach.
 */
package com.payu.ui.view.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStructure;
import android.widget.TextView;

import io.flutter.embedding.android.FlutterView;

public abstract class ActivityViewHelper {

    public static void applyLargeAutoSize(TextView textView) {
        // Text scales from 14 to 32 dp in 1 dp steps; the small variant below uses 12 to 14 dp.
        textView.setAutoSizeTextTypeUniformWithConfiguration(14, 32, 1, TypedValue.COMPLEX_UNIT_DIP);
    }

    public static void applySmallAutoSize(TextView textView) {
        textView.setAutoSizeTextTypeUniformWithConfiguration(12, 14, 1, TypedValue.COMPLEX_UNIT_DIP);
    }

    public static void markImportantForAutofill(FlutterView flutterView) {
        flutterView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void registerPermissionReceiver(Activity activity, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_EXPORTED accepts broadcasts from other apps, but only from senders that hold
        // this permission. The null handler makes onReceive run on the main thread.
        activity.registerReceiver(receiver, filter, "com.google.android.gms.auth.api.phone.permission.SEND", null, Context.RECEIVER_EXPORTED);
    }

    public static void setAutofillTypeText(ViewStructure viewStructure) {
        viewStructure.setAutofillType(View.AUTOFILL_TYPE_TEXT);
    }
}
