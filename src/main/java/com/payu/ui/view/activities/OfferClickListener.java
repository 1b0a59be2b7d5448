package com.payu.ui.view.activities;

import android.view.View;
import android.widget.TextView;

import com.payu.base.models.FetchOfferDetails;

import java.util.ArrayList;

/**
 * One class serves three offer tabs. Mode 0 shows the PayU offers, mode 1 the reward offers, and
 * any other mode the SKU offers.
 */
public final class OfferClickListener implements View.OnClickListener {
    public final int mode;
    public final CheckoutActivity activity;
    public final View view;
    public final TextView labelOne;
    public final TextView labelTwo;
    public final TextView labelThree;

    public OfferClickListener(CheckoutActivity activity, View view, TextView textView, TextView textView2, TextView textView3, int i) {
        this.mode = i;
        this.activity = activity;
        this.view = view;
        this.labelOne = textView;
        this.labelTwo = textView2;
        this.labelThree = textView3;
    }

    // The mode selects which offer list is shown and which tab is highlighted
    @Override
    public final void onClick(View view) {
        int i = this.mode;
        // Stays null when no offer details have been fetched, and showOffers then receives null.
        ArrayList arrayList = null;
        CheckoutActivity checkoutActivity = this.activity;
        View view2 = this.view;
        TextView textView = this.labelThree;
        TextView textView2 = this.labelTwo;
        // The local names run opposite to the fields, so showOffers still gets labelOne, labelTwo
        // and labelThree in that order.
        TextView textView3 = this.labelOne;
        switch (i) {
            case 0:
                int i2 = CheckoutActivity.sharedState;
                int i3 = com.payu.ui.R.color.payu_color_ffffff;
                int i4 = com.payu.ui.R.color.one_payu_colorPrimary;
                // The white color goes in the second color slot here, in the third for mode 1 and
                // in the first for the default case.
                checkoutActivity.updateTabColors(view2, i4, i3, i4);
                CheckoutActivity checkoutActivity2 = this.activity;
                FetchOfferDetails fetchOfferDetails = checkoutActivity2.fetchOfferDetails;
                if (fetchOfferDetails != null) {
                    arrayList = fetchOfferDetails.getPayuOfferArrayList();
                }
                checkoutActivity2.showOffers(arrayList, textView3, textView2, textView);
                return;
            case 1:
                int i5 = CheckoutActivity.sharedState;
                int i6 = com.payu.ui.R.color.one_payu_colorPrimary;
                checkoutActivity.updateTabColors(view2, i6, i6, com.payu.ui.R.color.payu_color_ffffff);
                CheckoutActivity checkoutActivity3 = this.activity;
                FetchOfferDetails fetchOfferDetails2 = checkoutActivity3.fetchOfferDetails;
                if (fetchOfferDetails2 != null) {
                    arrayList = fetchOfferDetails2.getPayuRewardOfferArrayList();
                }
                checkoutActivity3.showOffers(arrayList, textView3, textView2, textView);
                return;
            // Every mode other than 0 and 1 lands here.
            default:
                int i7 = CheckoutActivity.sharedState;
                int i8 = com.payu.ui.R.color.one_payu_colorPrimary;
                checkoutActivity.updateTabColors(view2, com.payu.ui.R.color.payu_color_ffffff, i8, i8);
                CheckoutActivity checkoutActivity4 = this.activity;
                FetchOfferDetails fetchOfferDetails3 = checkoutActivity4.fetchOfferDetails;
                if (fetchOfferDetails3 != null) {
                    arrayList = fetchOfferDetails3.getPayuSkuOfferList();
                }
                checkoutActivity4.showOffers(arrayList, textView3, textView2, textView);
                return;
        }
    }
}
