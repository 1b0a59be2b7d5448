package com.payu.ui.view.fragments.olw

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment

/** A payment finished outside the checkout (an external app); shows the option's icon. */
open class PaymentExternalFragment : Fragment() {
    var iconImageView: ImageView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(inflater.context).also { iconImageView = it }
}
