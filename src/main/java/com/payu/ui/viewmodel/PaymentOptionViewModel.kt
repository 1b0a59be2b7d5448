/*
 * Holds one payment option's icon details as observable state, null until set.
 */
package com.payu.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.payu.base.models.ImageDetails

class PaymentOptionViewModel : ViewModel() {
    val paymentOptionImage = MutableLiveData<ImageDetails?>()
}
