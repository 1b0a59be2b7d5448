package com.payu.ui.view.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.view.ViewStructure;
import android.widget.TextView;

import io.flutter.embedding.android.FlutterView;

public abstract class ActivityViewHelper {

    public static void applyLargeAutoSize(TextView textView) {
        // Text shrinks from 32 down to 14 in steps of 1.
        textView.setAutoSizeTextTypeUniformWithConfiguration(14, 32, 1, 1);   // sizes in dp
    }

    public static void applySmallAutoSize(TextView textView) {
        textView.setAutoSizeTextTypeUniformWithConfiguration(12, 14, 1, 1);   // sizes in dp
    }

    public static void markImportantForAutofill(FlutterView flutterView) {
        flutterView.setImportantForAutofill(1);   // View.IMPORTANT_FOR_AUTOFILL_YES
    }

    /**
     * Only senders holding this permission can deliver broadcasts to the receiver.
     */
    public static void registerPermissionReceiver(Activity activity, BroadcastReceiver receiver, IntentFilter filter) {
        // flag 2 is Context.RECEIVER_EXPORTED
        activity.registerReceiver(receiver, filter, "com.google.android.gms.auth.api.phone.permission.SEND", null, 2);
    }

    public static void setAutofillTypeText(ViewStructure viewStructure) {
        viewStructure.setAutofillType(1);  // ViewStructure.AUTOFILL_TYPE_TEXT
    }
}
