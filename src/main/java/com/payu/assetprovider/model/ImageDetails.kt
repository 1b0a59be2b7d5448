/*
 * Fetch result; a null drawableType marks a failed fetch, which TaskFuture never posts.
 */
package com.payu.assetprovider.model

import com.payu.assetprovider.enums.DrawableType

data class ImageDetails(val drawableType: DrawableType? = null, val image: Any? = null)
