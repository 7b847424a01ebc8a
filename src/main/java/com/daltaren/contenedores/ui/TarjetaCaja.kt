/*
 * Builds a compact summary card for one register session from palette colours and formatting
 * helpers. The header row shows a status dot and a status label that share one colour. The sales
 * row shows the payments total and the order count. The counted-cash row appears only for closed
 * sessions.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.data.SesionCaja

// Card that summarises one cash register session, with its status, user, sales totals and
// closing balance.
@Composable
fun TarjetaCaja(s: SesionCaja) {
    val p = LocalPaleta.current
    // Pick the colour once so the dot and the status label always match: the ok colour while open,
    // the muted fg3 once closed.
    val col = if (s.abierta) p.ok else p.fg3
    Column(
        Modifier
            .fillMaxWidth()
            .background(p.panel, esquina)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(7.dp).background(col, CircleShape))
            T("  Caja ${s.caja}", 13.sp, weight = FontWeight.Bold, maxLines = 1)
            s.usuario?.let { T(" · $it", 11.sp, color = p.fg3, maxLines = 1) }
            // The weighted spacer pushes the status label to the right edge.
            Spacer(Modifier.weight(1f))
            val estado = when {
                // An open session shows its start time and a closed one its end time; a null
                // timestamp drops the suffix, giving just "Cerrada".
                s.abierta -> "Abierta" + (s.inicio?.let { " desde ${Fecha.hora(it)}" } ?: "")
                else -> "Cerrada" + (s.fin?.let { " ${Fecha.hora(it)}" } ?: "")
            }
            T(estado, 10.5.sp, color = col, weight = FontWeight.Bold)
        }
        Row {
            T("Ventas ", 11.5.sp, color = p.fg2)
            T(Num.n(s.totalPagos), 11.5.sp, weight = FontWeight.Bold, mono = true)
            Spacer(Modifier.weight(1f))
            T("${s.ordenes} órdenes", 11.5.sp, color = p.fg2)
        }
        // Hidden while open, or when no closing balance was recorded.
        if (!s.abierta && s.saldoFinal != null) {
            Row {
                // The label takes the remaining width, keeping the amount right-aligned.
                T("Efectivo contado al cerrar", 11.5.sp, color = p.fg2, modifier = Modifier.weight(1f))
                T(Num.n(s.saldoFinal), 11.5.sp, weight = FontWeight.SemiBold, mono = true)
            }
        }
    }
}
