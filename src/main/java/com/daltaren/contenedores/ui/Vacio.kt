/*
 * Fills the available width with a box padded 40 dp above and below and centers one message in it,
 * drawn at 13 sp in the palette's fg3 color.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Centered, muted placeholder text shown when a list has nothing to display.
@Composable
fun Vacio(texto: String) {
    // The palette comes from the composition local, so the color follows whichever palette an
    // enclosing provider supplies.
    val p = LocalPaleta.current
    // The full width is what lets Center align the text across the whole parent rather than just
    // its own size.
    Box(
        Modifier.fillMaxWidth().padding(vertical = 40.dp),
        contentAlignment = Alignment.Center
    ) { T(texto, 13.sp, p.fg3, align = TextAlign.Center) }
}
