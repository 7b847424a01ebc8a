/*
 * Two small Compose labels take their colors from the current LocalPaleta. Chip is a clickable,
 * selectable label: the on flag switches its border, fill, text color and weight, and it can show
 * a count. Etiqueta is a static bordered label that starts with a colored dot.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// =================================================================================
//  COMPONENTES REUTILIZABLES
// =================================================================================

@Composable
fun Chip(texto: String, on: Boolean = false, cuenta: Int? = null, onClick: () -> Unit) {
    val p = LocalPaleta.current
    // The border and background use the same esquina shape. Because clickable comes before
    // padding, taps on the padded area also count.
    Row(
        modifier = Modifier
            .border(1.dp, if (on) p.fg2 else p.line, esquina)
            .background(if (on) p.panel2 else p.panel, esquina)
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        T(texto, size = 12.sp, color = if (on) p.fg else p.fg2,
            weight = if (on) FontWeight.SemiBold else FontWeight.Normal)
        // A null cuenta adds nothing, but zero is still shown. For example, cuenta = 3 appends "
        // 3" in smaller monospaced text.
        if (cuenta != null) T("  $cuenta", size = 11.sp, color = p.fg3, mono = true)
    }
}

@Composable
fun Etiqueta(texto: String, color: Color) {
    val p = LocalPaleta.current
    Row(
        modifier = Modifier
            .border(1.dp, p.line, esquina)
            .padding(horizontal = 7.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only this 6 dp circle uses the caller's color; the text keeps the palette color.
        Box(Modifier.size(6.dp).background(color, CircleShape))
        T(" $texto", size = 11.sp, color = p.fg2, weight = FontWeight.Medium)
    }
}
