/*
 * Shows an ImageDetails in an ImageView, using a resource id first, otherwise a bitmap or a
 * picture chosen by drawableType.
 */
package com.payu.ui.model.utils

import android.graphics.Bitmap
import android.graphics.drawable.PictureDrawable
import android.view.View
import android.widget.ImageView
import com.payu.base.models.DrawableType
import com.payu.base.models.ImageDetails

object ImageViewUtils {
    fun setImage(imageView: ImageView?, details: ImageDetails?) {
        // A null view or null details leaves the view unchanged.
        if (imageView == null || details == null) return
        // A request's default drawable comes as its resource id.
        if (details.image is Int) return imageView.setImageResource(details.image)
        when (details.drawableType) {
            // A null Bitmap or PictureDrawable clears the shown image.
            DrawableType.Bitmap -> imageView.setImageBitmap(details.image as Bitmap?)
            DrawableType.PictureDrawable -> {
                // Pictures draw only in software.
                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                imageView.setImageDrawable(details.image as PictureDrawable?)
            }
        }
    }
}
