package com.payu.ui.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.payu.ui.R

/** The card entry form: icon, card number and MM/YY expiry. */
open class PaymentFragment : Fragment() {
    var iconImageView: ImageView? = null
    var cardNumberText: EditText? = null
    var expiryText: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.payu_fragment_payment, container, false).also {
            iconImageView = it.findViewById(R.id.ivPaymentOptionIcon)
            cardNumberText = it.findViewById(R.id.etCardNumber)
            expiryText = it.findViewById(R.id.etExpiry)
        }
}
