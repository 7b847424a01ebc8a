/*
 * Draws a tab strip from key/label pairs and highlights the tab whose key equals activa. A click
 * only calls onSel with that key, so the highlight moves only after the caller recomposes with a
 * new activa.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tab row: one labelled, selectable tab per option, with an accent bar under the
// active one and a thin divider line below the whole row.
@Composable
fun Pestanas(opciones: List<Pair<String, String>>, activa: String?, onSel: (String) -> Unit) {
    val p = LocalPaleta.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp), verticalAlignment = Alignment.Top) {
        opciones.forEach { (k, label) ->
            val on = k == activa
            // weight(1f) gives every tab an equal share, e.g. three tabs each get a third of the
            // width inside the 14dp insets.
            Column(Modifier.weight(1f).clickable { onSel(k) }, horizontalAlignment = Alignment.CenterHorizontally) {
                T(label, 13.5.sp, color = if (on) p.fg else p.fg3, weight = if (on) FontWeight.SemiBold else FontWeight.Medium, modifier = Modifier.padding(vertical = 10.dp))
                // Inactive tabs keep a transparent bar, so every column has the same height.
                Box(Modifier.width(26.dp).height(2.5.dp).background(if (on) p.accent else Color.Transparent))
            }
        }
    }
    // Emitted as a sibling after the Row, so the caller's layout decides where it sits.
    Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp).height(1.dp).background(p.line))
}
