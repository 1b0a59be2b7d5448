/*
 * Lookup table from a BottomSheetType ordinal to a switch case number: L1_BOTTOM_SHEET maps to 1,
 * and every other type maps to 0, the array default.
 */
package com.payu.ui.view.activities;

import com.payu.base.models.BottomSheetType;

// Maps BottomSheetType ordinals to switch case labels
public abstract class BottomSheetSwitchMap {
    public static final int[] CASE_BY_TYPE_ORDINAL;

    static {
        int[] map = new int[BottomSheetType.values().length];
        map[BottomSheetType.L1_BOTTOM_SHEET.ordinal()] = 1;
        CASE_BY_TYPE_ORDINAL = map;
    }
}
