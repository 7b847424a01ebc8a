/*
 * Draws a status chip from an EstadoConexion, taking colors from the current LocalPaleta and
 * passing taps to the caller's onClick; the single local flag picks both the dot color and the
 * label.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.data.EstadoConexion

// Connection chip: a bordered, clickable row that shows a status dot and a local or remote label.
@Composable
fun ChipConexion(c: EstadoConexion, onClick: () -> Unit) {
    val p = LocalPaleta.current
    // Modifier order matters: background and border come before padding so they cover the padded
    // area, and clickable also precedes padding so the padding counts as part of the touch target.
    Row(
        Modifier
            .background(p.panel, esquina).border(1.dp, p.line, esquina)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A local connection shows the p.ok color; anything else shows the muted p.fg3.
        Box(Modifier.size(6.dp).background(if (c.local) p.ok else p.fg3, CircleShape))
        // Both labels start with two spaces because the Row sets no gap between the dot and the
        // text.
        T(
            if (c.local) "  Local · almacén" else "  Remoto",
            10.5.sp, p.fg2, FontWeight.Bold,
        )
    }
}
