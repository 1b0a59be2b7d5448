/*
 * Hosts the NFC card-read screen. onCreate starts the smartcard list download and takes the card
 * reader's single shared listener slot. Each card that is read gets posted back to the main
 * looper, and onDestroy frees the slot.
 */
package com.payu.nfc.view

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.payu.checkoutpro.handlers.DispatchRunnable
import com.payu.nfc.R
import com.payu.nfc.model.CardDetails
import com.payu.nfc.reader.NfcCardReader
import com.payu.nfc.tasks.SmartcardListDownloader

/** Reads a card over NFC; its extras are the bank apps params and carry the smartcard list URL. */
class NFCActivity : AppCompatActivity() {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payu_activity_nfc)
        // A missing URL extra reaches the downloader as null, and the whole extras bundle goes
        // with it.
        SmartcardListDownloader(this, intent.extras).execute(intent.getStringExtra(EXTRA_SMARTCARD_LIST_URL))
        NfcCardReader.listener = { cardDetails -> onCardRead(cardDetails) }
    }

    fun onCardRead(cardDetails: CardDetails) {
        // Posting moves the handling onto the main looper, whatever thread the reader calls from.
        mainHandler.post(DispatchRunnable(11, this, cardDetails))
    }

    /**
     * Call only after setContentView, since all four ids must exist in the layout set in onCreate.
     */
    fun showReadingState(stateImage: Int, statusIcon: Int, statusText: Int, showProgress: Boolean) {
        findViewById<ImageView>(R.id.iv_nfc_state).setImageResource(stateImage)
        findViewById<ImageView>(R.id.iv_nfc_status_icon).setImageResource(statusIcon)
        findViewById<TextView>(R.id.tv_nfc_status).setText(statusText)
        findViewById<ProgressBar>(R.id.pb_nfc_reading).visibility = if (showProgress) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        // Cleared before teardown so the reader stops calling into this destroyed activity.
        NfcCardReader.listener = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SMARTCARD_LIST_URL = "smartcardListUrl"
    }
}
