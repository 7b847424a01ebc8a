/*
 * Shows an item's reception status as a label, an optional percentage, a six-dp progress bar and,
 * while reception is in progress, a detail line. Colours come from LocalPaleta, and finished
 * stages use the ok colour.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.data.Item
import kotlin.ranges.coerceIn

/** Estado de la recepción del ítem según su etapa y su conteo. */
@Composable
fun EstadoRecepcion(item: Item) {
    val p = LocalPaleta.current
    val enCurso = item.etapa == "En recepción"
    val terminada = item.etapa in listOf("Recepcionado", "Devuelto vacío", "Cerrado")
    // Any stage other than "En recepción" or one of the three finished stages renders nothing.
    if (!enCurso && !terminada) return
    val c = item.conteo
    // A finished stage forces 100 whatever the count says, while an in-progress percentage may be
    // null, which hides both the label and the fill.
    val pct = if (terminada) 100 else c?.porcentaje
    val colorEstado = if (terminada) p.ok else p.recepcion

    // Only a positive pallet count is shown
    var pallets: Int? = null
    if (c != null) { pallets = c.pallets; if (pallets != null && pallets <= 0) pallets = null }

    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T(if (terminada) "Recepción terminada" else "Recepcionando",
                color = colorEstado, size = 12.5.sp, weight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (pct != null) T("$pct%", color = colorEstado, size = 13.sp, weight = FontWeight.Bold, mono = true)
        }
        Box(modifier = Modifier.fillMaxWidth().height(6.dp).background(p.panel2, esquina)) {
            if (pct != null) {
                // The clamp only affects the bar's width, so 130 fills it fully and -5 leaves it
                // empty, while the label still shows the raw value.
                Box(modifier = Modifier.fillMaxWidth(pct.coerceIn(0, 100) / 100f).height(6.dp).background(colorEstado, esquina))
            }
        }
        // With 12 of 20 counted and 1 pallet, this gives "12 de 20 contadas · 1 pallet". If
        // neither part exists, it falls back to "Conteo en curso" when no percentage is known, or
        // to empty text.
        val detalle: String = if (enCurso) {
            listOfNotNull(
                if (c?.contadas != null && c.pedidas != null && c.pedidas > 0.0)
                    "${Num.n(c.contadas)} de ${Num.n(c.pedidas)} contadas" else null,
                pallets?.let { "$it pallet${if (it == 1) "" else "s"}" }
            ).joinToString(" · ").ifEmpty { if (pct == null) "Conteo en curso" else "" }
        } else ""
        if (detalle.isNotEmpty()) T(detalle, color = p.fg3, size = 11.5.sp)
    }
}
