/*
 * Card entry sheet hosted by CheckoutActivity. onCreateView binds the four fields and reads the
 * host's view model and selected option once. It then requests the option's icon and wires the
 * close, pay and NFC read buttons.
 */
package com.payu.ui.view.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.base.models.CardOption
import com.payu.base.models.ImageParam
import com.payu.nfc.NfcState
import com.payu.nfc.view.NFCActivity
import com.payu.socketverification.socketclient.engineio.client.transports.CallbackAdapter
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.view.activities.CheckoutActivity
import java.lang.ref.WeakReference

/**
 * The card entry form, a bottom sheet: icon, card number, MM/YY expiry and CVV. Pay pays with the
 * typed card; Read card opens the NFC reader, whose read fills number and expiry.
 */
open class PaymentFragment : BottomSheetDialogFragment() {
    var iconImageView: ImageView? = null
    var cardNumberText: EditText? = null
    var expiryText: EditText? = null
    var cvvText: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.payu_fragment_payment, container, false).also {
            iconImageView = it.findViewById(R.id.ivPaymentOptionIcon)
            cardNumberText = it.findViewById(R.id.etCardNumber)
            expiryText = it.findViewById(R.id.etExpiry)
            cvvText = it.findViewById(R.id.etCvv)
            // The cast throws ClassCastException if the host is not a CheckoutActivity. The option
            // is read once here, so Pay uses the option selected when the sheet was created, and
            // no icon is requested when none is selected.
            val viewModel = (activity as CheckoutActivity).viewModel
            val option = viewModel?.selectedPaymentOption
            option?.let { SdkUiInitializer.apiLayer?.getImageForPaymentOption(ImageParam(it, true, R.drawable.payu_credit_debit_cards), CallbackAdapter(this, 2)) }
            // Close does not dismiss the fragment itself; it only sets dismissActiveSheet on the
            // view model.
            it.findViewById<View>(R.id.ivSheetClose).setOnClickListener { viewModel?.dismissActiveSheet?.value = true }
            it.findViewById<View>(R.id.btnPay).setOnClickListener {
                // The fields are read at tap time and sent as typed, together with the selected
                // option's bank name.
                viewModel?.makePayment(CardOption(option?.bankName, "${cardNumberText?.text}", "${expiryText?.text}", "${cvvText?.text}"))
            }
            it.findViewById<View>(R.id.btnReadCard).setOnClickListener {
                // The holder keeps only a weak reference, so it does not stop this fragment from
                // being garbage-collected once it is gone.
                NfcState.fragmentHolder = WeakReference(this)
                startActivity(Intent(context, NFCActivity::class.java)
                    .putExtra(NFCActivity.EXTRA_SMARTCARD_LIST_URL, SdkUiInitializer.apiLayer?.config?.smartcardListUrl))
            }
        }
}
