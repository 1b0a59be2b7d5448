package com.payu.nfc

import com.payu.nfc.utils.NfcStatus
import com.payu.ui.view.fragments.PaymentFragment
import java.lang.ref.WeakReference

object NfcState {
    @JvmField
    var readStatus: NfcStatus? = null

    /** The payment fragment that asked for the card read. */
    @JvmField
    var fragmentHolder: WeakReference<PaymentFragment>? = null
}
