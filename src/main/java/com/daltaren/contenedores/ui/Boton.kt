/*
 * Two composable building blocks read the current palette from LocalPaleta and share the `esquina`
 * shape for their backgrounds. Boton is a clickable, centered row with an optional icon and a
 * label. Seccion is a full-width panel that puts an uppercase caption above the caller's content.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Botón textual ────────────────────────────────────────────────────────────

@Composable
fun Boton(
    texto: String,
    color: Color = LocalPaleta.current.fg,
    modifier: Modifier = Modifier,
    ico: Int? = null,
    onClick: () -> Unit,
) {
    // The palette supplies only the surfaces. The `color` parameter tints just the icon and label.
    val p = LocalPaleta.current
    // The fill and border come before clickable and padding, so the padded area stays inside the
    // click target. heightIn keeps the row at least 34dp tall.
    Row(
        modifier
            .heightIn(min = 34.dp)
            .background(p.panel2, esquina)
            .border(1.dp, p.line, esquina)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null ico emits neither the icon nor the spacer.
        ico?.let { id ->
            Ico(id, color, 16)
            Spacer(Modifier.width(6.dp))
        }
        T(texto, 12.5.sp, color, FontWeight.SemiBold)
    }
}

// ── Caja de sección ──────────────────────────────────────────────────────────

@Composable
fun Seccion(titulo: String, content: @Composable () -> Unit) {
    val p = LocalPaleta.current
    Column(
        Modifier.fillMaxWidth().background(p.panel, esquina).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The title is uppercased when drawn, so callers may pass any case.
        T(titulo.uppercase(), 10.5.sp, p.fg3, FontWeight.SemiBold)
        // spacedBy puts 8dp between the caption and this content.
        content()
    }
}
