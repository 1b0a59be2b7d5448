// Stand-in for the NFC card reader (a device): hands a read card to the listening NFC screen.
package com.payu.nfc.reader

import com.payu.nfc.model.CardDetails

object NfcCardReader {
    var listener: ((CardDetails) -> Unit)? = null

    /** A card held to the reader; returns false when no screen is listening. */
    fun onCardTapped(cardDetails: CardDetails): Boolean = listener?.invoke(cardDetails) != null
}
