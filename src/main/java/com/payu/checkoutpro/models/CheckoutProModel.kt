/*
 * Mutable holder for the transaction listener that PayUbizApiLayer installs.
 */
package com.payu.checkoutpro.models

import com.payu.base.models.BaseTransactionListener

class CheckoutProModel {
    var transactionListener: BaseTransactionListener? = null
}
