/*
 * Draws one tappable sales-category card: a header with name and amount, a bar scaled against the
 * largest category, and a share-of-day line, plus a product list shown only while the caller
 * passes abierta as true. The card keeps no open state of its own; a tap only calls onToggle, and
 * the caller must flip abierta.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltaren.contenedores.data.CategoriaVenta

// Card for one sales category: name, amount, share bar and, when open, its products by amount.
@Composable internal fun TarjetaCategoria(c: CategoriaVenta, totalDia: Double, max: Double, abierta: Boolean, onToggle: () -> Unit) {
    val p = LocalPaleta.current
    // The click modifier comes before padding, so the padded edge of the card also responds to
    // taps.
    Column(Modifier.fillMaxWidth().background(p.panel, esquina).clickable(onClick = onToggle).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(c.nombre, 13.sp, weight = FontWeight.Bold, modifier = Modifier.weight(1f))
            T(Num.n(c.importe), 12.5.sp, mono = true, weight = FontWeight.Bold)
        }
        Box(Modifier.fillMaxWidth().height(5.dp).background(p.panel2, esquina)) {
            // The width fraction is importe/max clamped to 0.02..1: 250 of 1000 gives 0.25, and a
            // zero amount still shows a thin sliver.
            Box(Modifier.fillMaxWidth((c.importe / max).toFloat().coerceIn(0.02f, 1f)).height(5.dp).background(p.accent, esquina))
        }
        // A zero day total shows 0 rather than dividing; the plural "s" is dropped only for
        // exactly one product, so zero reads "productos".
        T(Num.pct(if (totalDia > 0) c.importe / totalDia * 100 else 0.0) + " del día · ${c.productos.size} producto" + (if (c.productos.size == 1) "" else "s"), 10.5.sp, color = p.fg3)
        if (abierta) Column(Modifier.padding(top = 3.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(p.line2))
            // sortedByDescending builds a new list each recomposition, leaving c.productos in its
            // original order.
            c.productos.sortedByDescending { it.importe }.forEach { pr ->
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The weighted, single-line name gives way first, keeping the amount column
                    // fully visible.
                    T(pr.nombre + " · " + Num.n(pr.cantidad) + " u", 11.sp, color = p.fg2, maxLines = 1,
                        modifier = Modifier.weight(1f))
                    T(Num.n(pr.importe), 11.sp, mono = true, weight = FontWeight.SemiBold, modifier = Modifier.padding(start = 8.dp))
                }
            }
        }
    }
}
