/*
 * Provides shared Compose pieces and text helpers. Both composables read their colors from the
 * LocalPaleta composition local: one draws a full-width header row with an icon, an uppercased
 * title and a count, and the other draws a 34dp bordered square that wraps an icon and forwards
 * clicks. The plain functions turn names into capitalized words and pull an HH:MM-HH:MM window out
 * of schedule text.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TituloBloque(icono: Int, texto: String, cuenta: Int, color: Color) {
    // Colors follow whichever palette is provided higher in the composition.
    val p = LocalPaleta.current
    Row(
        Modifier.fillMaxWidth().padding(start = 2.dp, top = 8.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Ico(icono, color, 16)
        T(texto.uppercase(), 11.sp, p.fg2, FontWeight.Bold, modifier = Modifier.padding(start = 7.dp))
        // The two leading spaces separate the count from the title without adding padding.
        T("  $cuenta", 11.sp, p.fg3, mono = true)
    }
}

@Composable
fun MiniBoton(id: Int, tint: Color, onClick: () -> Unit) {
    val p = LocalPaleta.current
    Box(
        Modifier
            .size(34.dp)
            .background(p.panel2, esquina)
            .border(1.dp, p.line, esquina)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Ico(id, tint, 17) }
}

// ---- texto --------------------------------------------------------------
/** "EMPRESA EJEMPLO UNO DOS" → "Empresa Ejemplo Uno" (3 palabras, capitalizada). */
fun nombreCorto(n: String): String =
    n.trim().split(Regex("\\s+")).take(3).joinToString(" ") { w ->
        w.lowercase().replaceFirstChar { it.uppercase() }
    }

/** "EMPRESA EJEMPLO UNO DOS" → "Empresa Ejemplo Uno Dos" (completa, capitalizada). */
fun nombreCompleto(n: String): String =
    n.trim().split(Regex("\\s+")).joinToString(" ") { w ->
        w.lowercase().replaceFirstChar { it.uppercase() }
    }

/** "EVENTUAL  19:00-21:00 L,M" → "19:00-21:00"; omite el comodín 00:00-00:00. */
fun horaVentana(v: String?): String? {
    // Only the first match is used, so "08:00-10:00 y 12:00-14:00" gives "08:00-10:00". Null input
    // or text with no match returns null, and digit values are not range-checked.
    val m = Regex("""(\d{2}:\d{2})-(\d{2}:\d{2})""").find(v ?: return null) ?: return null
    val h = "${m.groupValues[1]}-${m.groupValues[2]}"
    // Only the exact pair 00:00-00:00 is dropped, so "00:00-06:00" is still returned.
    return if (m.groupValues[1] == "00:00" && m.groupValues[2] == "00:00") null else h
}
