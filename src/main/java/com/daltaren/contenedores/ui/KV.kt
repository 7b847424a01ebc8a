/*
 * Builds small Compose pieces for detail screens: KV lays out a label beside its value, which can
 * be made copyable, and AvisoLinea draws a full-width notice on a tinted background.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Fila clave-valor; no se muestra si el valor está vacío. */
@Composable
internal fun KV(k: String, v: String?, copiar: Boolean = false, que: String? = null) {
    // Null, empty or whitespace-only values render nothing.
    if (v.isNullOrBlank()) return
    Row(Modifier.fillMaxWidth()) {
        // The 0.42/0.58 weights split the row width between label and value.
        T(k, 12.5f.sp, LocalPaleta.current.fg3, modifier = Modifier.weight(0.42f))
        Box(Modifier.weight(0.58f)) {
            // Without que, the lowercased key is passed to Copiable, so "Matrícula" becomes
            // "matrícula".
            if (copiar) Copiable(v, que ?: k.lowercase(), size = 12.5f.sp, weight = FontWeight.Medium, maxLines = Int.MAX_VALUE)
            else T(v, 12.5f.sp, weight = FontWeight.Medium)
        }
    }
}

/** Una línea de aviso sobre fondo coloreado. */
@Composable
internal fun AvisoLinea(texto: String, color: Color, fondo: Color) {
    // Background comes before padding, so the tint also fills the padded area.
    Box(Modifier.fillMaxWidth().background(fondo, esquina).padding(horizontal = 9.dp, vertical = 6.dp)) {
        T(texto, 11.5f.sp, color, FontWeight.SemiBold)
    }
}
