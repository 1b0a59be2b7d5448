/*
 * Text watcher whose fixed type decides what each edit does; only onTextChanged does any work.
 * Type 0 treats the text as a phone number. It hides the phone error, stores the text in the
 * activity, shows the clear icon only while text is present, and publishes to the view model
 * whether the number is valid. Any other type hides errorView and empties otpErrorView.
 */
package com.payu.ui.view.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.payu.ui.model.utils.Utils;
import com.payu.ui.viewmodel.CheckoutViewModel;

public final class PhoneTextWatcher implements TextWatcher {
    public final int type;
    public final CheckoutActivity activity;

    public PhoneTextWatcher(CheckoutActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        switch (this.type) {
            case 0:
                View view = activity.phoneErrorTextView;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                // String.valueOf turns null text into "null", so the stored number is never null.
                activity.phoneNumber = String.valueOf(text);
                String str = activity.phoneNumber;
                if ((str != null ? str.length() : 0) > 0) {
                    ImageView imageView = activity.clearPhoneImageView;
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    ImageView imageView = activity.clearPhoneImageView;
                    if (imageView != null) {
                        imageView.setVisibility(View.GONE);
                    }
                }
                CheckoutViewModel checkoutViewModel = activity.viewModel;
                // Without a view model, the visibility changes above still apply but validity is
                // not published.
                if (checkoutViewModel == null) {
                    return;
                }
                // Valid only for a 10-digit number that passes the phone check
                boolean isValid = false;
                // "9876543210" reaches the phone check, while 9 or 11 characters fail without
                // calling it.
                if (text != null && text.length() == 10) {
                    if (Utils.INSTANCE.isValidPhoneNumber(String.valueOf(text))) {
                        isValid = true;
                    }
                }
                // Validity is published on every edit, so it drops to false as soon as the text
                // stops being 10 characters long.
                checkoutViewModel.isPhoneNumberValid.setValue(Boolean.valueOf(isValid));
                return;
            default:
                View errorView = activity.errorView;
                if (errorView != null) {
                    errorView.setVisibility(View.GONE);
                }
                TextView otpErrorView = activity.otpErrorView;
                if (otpErrorView == null) {
                    return;
                }
                // Only the text is cleared, and the view's visibility is left as it was.
                otpErrorView.setText("");
                return;
        }
    }
}
