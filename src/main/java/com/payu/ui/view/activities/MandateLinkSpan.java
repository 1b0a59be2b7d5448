/*
 * Clickable text span that, when tapped, asks the checkout activity's view model to show the
 * mandate details layout, and draws its text underlined in a fixed blue.
 */
package com.payu.ui.view.activities;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.payu.ui.R;
import com.payu.ui.viewmodel.CheckoutViewModel;

import kotlin.Pair;

public final class MandateLinkSpan extends ClickableSpan {
    public final CheckoutActivity activity;

    public MandateLinkSpan(CheckoutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View widget) {
        CheckoutViewModel checkoutViewModel = this.activity.viewModel;
        // If the view model has not been set yet, the tap has no effect.
        if (checkoutViewModel != null) {
            checkoutViewModel.layoutToShow.setValue(new Pair(R.layout.payu_layout_mandate_details, null));
        }
    }

    @Override
    public final void updateDrawState(TextPaint drawState) {
        // This colour overrides the link colour that the paint would otherwise use.
        drawState.setColor(Color.parseColor("#2979FF"));
        drawState.setUnderlineText(true);
    }
}
