/*
 * LiveData observer whose fixed type picks how each new value is handled. Types 0 and 3, and any
 * type outside 0 to 5, hide the tooltip when the value is true. Type 2 clears the
 * payment-option-selected flag on true. Types 1, 4 and 5 only cast the value.
 */
package com.payu.ui.view.activities;

import androidx.lifecycle.Observer;

import com.payu.base.models.InternalConfig;
import com.payu.ui.model.utils.ViewUtils;

// The type selects which checkout value this observer handles
final class CheckoutObserver2 implements Observer {
    public final int type;

    @Override
    public final void onChanged(Object obj) {
        switch (this.type) {
            case 0:
                // Unboxing a null value here throws NullPointerException.
                Boolean hide = (Boolean) obj;
                if (hide) {
                    ViewUtils.INSTANCE.hideToolTip();
                    return;
                }
                return;
            case 1:
                // The cast throws ClassCastException for a non-Integer value, while null passes
                // through.
                Integer value = (Integer) obj;
                return;
            case 2:
                if (((Boolean) obj).booleanValue()) {
                    InternalConfig.INSTANCE.setPaymentOptionSelected(false);
                    return;
                }
                return;
            case 3:
                if (((Boolean) obj).booleanValue()) {
                    ViewUtils.INSTANCE.hideToolTip();
                    return;
                }
                return;
            case 4:
                String str = (String) obj;
                return;
            case 5:
                Boolean flag = (Boolean) obj;
                return;
            default:
                // The default branch expects a Boolean value for every type outside 0 to 5.
                if (((Boolean) obj).booleanValue()) {
                    ViewUtils.INSTANCE.hideToolTip();
                    return;
                }
                return;
        }
    }

    public CheckoutObserver2(int type) {
        this.type = type;
    }
}
