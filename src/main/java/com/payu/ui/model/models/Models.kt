/*
 * Plain UI models for fragment changes, snackbars and tooltips; handleBackPress starts null and is
 * set after creation.
 */
package com.payu.ui.model.models

import androidx.fragment.app.Fragment

class FragmentModel(val fragment: Fragment, val tag: String?, val addToBackStack: Boolean) {
    var handleBackPress: (() -> Unit)? = null
}

data class SnackBarModel(val message: String, val icon: Int)

data class ToolTipModel(val title: String, val description: String, val image: Int)
