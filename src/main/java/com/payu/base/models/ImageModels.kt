/*
 * ImageDetails.image holds a decoded image or, for a default, a drawable resource id.
 */
package com.payu.base.models

data class ImageDetails(val drawableType: DrawableType, val image: Any?)

data class ImageParam(val paymentOption: PaymentOption, val isSearch: Boolean, val defaultDrawable: Int)
