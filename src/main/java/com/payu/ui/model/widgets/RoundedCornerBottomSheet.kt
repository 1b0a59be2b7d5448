/*
 * Builds a bottom sheet from arguments stored by newInstance: the layout id and whether the sheet
 * can be cancelled. onCreateView reads both back, then passes the inflated view to the manager.
 */
package com.payu.ui.model.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.payu.ui.model.managers.BottomSheetManager

/** A bottom sheet that shows one layout, filled by its [BottomSheetManager] when it has one. */
class RoundedCornerBottomSheet : BottomSheetDialogFragment() {
    /**
     * This is a plain field, not part of the arguments, so a sheet recreated by the system has
     * none and skips handleView.
     */
    var bottomSheetManager: BottomSheetManager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws when no arguments are set; both newInstance overloads set them.
        isCancelable = requireArguments().getBoolean(ARG_CANCELABLE, true)
        return inflater.inflate(requireArguments().getInt(ARG_LAYOUT), container, false)
            .also { bottomSheetManager?.handleView(it) }
    }

    companion object {
        private const val ARG_LAYOUT = "layoutId"
        private const val ARG_CANCELABLE = "cancelable"

        fun newInstance(layoutId: Int, isCancelable: Boolean = true) = RoundedCornerBottomSheet().apply {
            arguments = Bundle().apply {
                putInt(ARG_LAYOUT, layoutId)
                putBoolean(ARG_CANCELABLE, isCancelable)
            }
        }

        fun newInstance(layoutId: Int, manager: BottomSheetManager) =
            newInstance(layoutId).apply { bottomSheetManager = manager }
    }
}
