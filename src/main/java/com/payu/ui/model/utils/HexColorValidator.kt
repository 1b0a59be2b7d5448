package com.payu.ui.model.utils

object HexColorValidator {
    private val pattern = Regex("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{8})$")

    /** True for the forms that Color.parseColor takes: #RRGGBB and #AARRGGBB. */
    fun validate(color: String?): Boolean = color != null && pattern.matches(color)
}
