/*
 * Formats numbers with Spanish grouping and decimal marks, showing a dash for null and one decimal
 * for percentages.
 */
package com.daltaren.contenedores.ui

import java.text.NumberFormat
import java.util.Locale

/** Formato numérico es-ES (1.234.567). */
object Num {
    private val nf = NumberFormat.getNumberInstance(Locale("es", "ES"))

    fun n(v: Double?): String = when {
        v == null -> "—"
        // Whole values drop the decimals, so 1234567.0 becomes "1.234.567".
        v % 1.0 == 0.0 -> nf.format(v.toLong())
        else -> nf.format(v)
    }

    /**
     * The value is used as given, not multiplied by 100, so 12.34 becomes "12,3%".
     */
    fun pct(v: Double): String = String.format(Locale("es", "ES"), "%.1f%%", v)
}
