/*
 * Click handler for one of three offer tabs on the checkout screen, with the mode fixed at
 * construction. Each click recolours the tabs through updateTabColors, fetches the matching list
 * from the activity's fetchOfferDetails, and passes that list with the three labels to showOffers.
 * Mode 0 uses the general offer list, mode 1 the reward offer list, and any other mode the SKU
 * offer list.
 */
package com.payu.ui.view.activities;

import android.view.View;
import android.widget.TextView;

import com.payu.ui.R;

import java.util.ArrayList;

public final class OfferClickListener implements View.OnClickListener {
    public final int mode;
    public final CheckoutActivity activity;
    /**
     * The view stored here, not the clicked view passed to onClick, is what gets recoloured.
     */
    public final View view;
    public final TextView labelOne;
    public final TextView labelTwo;
    public final TextView labelThree;

    public OfferClickListener(CheckoutActivity activity, View view, TextView labelOne, TextView labelTwo, TextView labelThree, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
        this.labelOne = labelOne;
        this.labelTwo = labelTwo;
        this.labelThree = labelThree;
    }

    // The mode selects which offer list is shown and which tab is highlighted
    @Override
    public final void onClick(View view) {
        // The list stays null when no offer details have been fetched, and showOffers then
        // receives null.
        ArrayList arrayList = null;
        switch (this.mode) {
            case 0:
                // Exactly one of the three colours is white: the second for mode 0, the third for
                // mode 1 and the first otherwise.
                activity.updateTabColors(this.view, R.color.one_payu_colorPrimary, R.color.payu_color_ffffff, R.color.one_payu_colorPrimary);
                if (activity.fetchOfferDetails != null) {
                    arrayList = activity.fetchOfferDetails.getPayuOfferArrayList();
                }
                activity.showOffers(arrayList, labelOne, labelTwo, labelThree);
                return;
            case 1:
                activity.updateTabColors(this.view, R.color.one_payu_colorPrimary, R.color.one_payu_colorPrimary, R.color.payu_color_ffffff);
                if (activity.fetchOfferDetails != null) {
                    arrayList = activity.fetchOfferDetails.getPayuRewardOfferArrayList();
                }
                activity.showOffers(arrayList, labelOne, labelTwo, labelThree);
                return;
            default:
                activity.updateTabColors(this.view, R.color.payu_color_ffffff, R.color.one_payu_colorPrimary, R.color.one_payu_colorPrimary);
                if (activity.fetchOfferDetails != null) {
                    arrayList = activity.fetchOfferDetails.getPayuSkuOfferList();
                }
                activity.showOffers(arrayList, labelOne, labelTwo, labelThree);
                return;
        }
    }
}
