package com.payu.ui.view.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.payu.ui.model.utils.Utils;
import com.payu.ui.viewmodel.CheckoutViewModel;

/**
 * Type 0 tracks the phone field and its validity. Any other type only clears the shared error
 * display as the user types.
 */
public final class PhoneTextWatcher implements TextWatcher {
    public final int type;
    public final CheckoutActivity activity;

    public PhoneTextWatcher(CheckoutActivity checkoutActivity, int i) {
        this.type = i;
        this.activity = checkoutActivity;
    }

    private final void handleAfterText(Editable editable) {
    }

    private final void handleBeforeText(Editable editable) {
    }

    private final void onTextChangedCompat(int i, int i2, int i3, CharSequence charSequence) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        int i = this.type;
    }

    private final void beforeTextChangedCompat(int i, int i2, int i3, CharSequence charSequence) {
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int i4 = this.type;
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (this.type) {
            case 0:
                CheckoutActivity checkoutActivity = this.activity;
                View view = checkoutActivity.phoneErrorTextView;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                // String.valueOf turns a null sequence into "null", which would be stored and
                // would show the clear icon.
                checkoutActivity.phoneNumber = String.valueOf(charSequence);
                String str = checkoutActivity.phoneNumber;
                if ((str != null ? str.length() : 0) > 0) {
                    ImageView imageView = checkoutActivity.clearPhoneImageView;
                    if (imageView != null) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                } else {
                    ImageView imageView2 = checkoutActivity.clearPhoneImageView;
                    if (imageView2 != null) {
                        imageView2.setVisibility(View.GONE);
                    }
                }
                CheckoutViewModel checkoutViewModel = checkoutActivity.viewModel;
                // Without a view model the validity flag is not updated, but the error view and
                // clear icon have already been handled.
                if (checkoutViewModel == null) {
                    return;
                }
                // Valid only for a 10-digit number that passes the phone check
                boolean z = false;
                // Length is checked first, so isValidPhoneNumber is never called for other
                // lengths. False is still written on every change.
                if (charSequence != null && charSequence.length() == 10) {
                    String valueOf = String.valueOf(charSequence);
                    if (Utils.INSTANCE.isValidPhoneNumber(valueOf)) {
                        z = true;
                    }
                }
                checkoutViewModel.isPhoneNumberValid.setValue(Boolean.valueOf(z));
                return;
            default:
                CheckoutActivity checkoutActivity2 = this.activity;
                View view2 = checkoutActivity2.errorView;
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                TextView textView = checkoutActivity2.otpErrorView;
                // The error view is already hidden even if there is no text view to blank.
                if (textView == null) {
                    return;
                }
                textView.setText("");
                return;
        }
    }
}
