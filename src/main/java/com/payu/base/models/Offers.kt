/*
 * Offer data from the backend, plus InternalConfig, which is process-wide mutable offer state.
 * fetchConfig, openCheckout, OfferFilterManager and makePayment read and write it without locking.
 */
package com.payu.base.models

data class OfferInfo(val offerKey: String, val title: String, val totalInstantDiscount: Double?)

data class OfferDiscount(val instant: Double?)

data class EmiOfferInfo(val nceDiscount: OfferDiscount?, val offerDiscount: OfferDiscount?)

data class FetchOfferDetails(
    val payuOfferArrayList: ArrayList<OfferInfo>?,
    val payuRewardOfferArrayList: ArrayList<OfferInfo>?,
    val payuSkuOfferList: ArrayList<OfferInfo>?,
)

object InternalConfig {
    var isOfferEnabled = false
    var couponsAvailable = false
    var isPaymentOptionSelected = false
    var userSelectedOfferInfo: OfferInfo? = null
    /**
     * Its offerKey goes to the backend with a payment; null means no offer.
     */
    var selectedOfferInfo: OfferInfo? = null
    var emiOfferInfo: EmiOfferInfo? = null
}
