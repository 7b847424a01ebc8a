/*
 * Renders a cash reconciliation panel from a CuadreEfectivo: billed amount, manual entries and
 * expenses, then the expected total, and, if cash packets were recorded, the received amount with
 * a verdict. Colours come from LocalPaleta, and each label/value row is drawn by Linea.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.data.CuadreEfectivo
import kotlin.math.abs

@Composable
fun CuadreVista(c: CuadreEfectivo) {
    val p = LocalPaleta.current
    Column(
        Modifier.fillMaxWidth().background(p.panel, esquina).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        T("CUADRE DE EFECTIVO", 9.5.sp, p.fg3, FontWeight.Bold, modifier = Modifier.padding(bottom = 2.dp))
        Linea("Facturado en cajas", Num.n(c.facturadoCajas))
        Linea("+ entradas manuales", Num.n(c.entradas))
        // Expenses turn the critical colour only when above zero, so a zero line stays neutral.
        Linea("− salidas (gastos)", Num.n(c.salidas), if (c.salidas > 0) p.crit else p.fg)
        Box(Modifier.fillMaxWidth().height(1.dp).background(p.line2).padding(vertical = 2.dp))
        Linea("Esperado en efectivo", Num.n(c.esperado), negrita = true)

        val rec = c.recibidoPaquetes
        // A null received amount means no packets were recorded, so the verdict is replaced by a
        // notice.
        if (rec == null) {
            T("Sin paquetes de efectivo registrados ese día.", 11.sp, p.fg3)
        } else {
            Linea("Recibido en paquetes (${c.paquetes})", Num.n(rec))
            // A null difference falls back to 0.0, which yields CUADRÓ.
            val dif = c.diferencia ?: 0.0
            // A positive difference means cash is missing; a small tolerance counts as balanced
            val (txt, col) = when {
                // The bounds are strict: a difference of exactly 0.5 gives CUADRÓ, and 0.6 gives
                // FALTÓ.
                dif > 0.5 -> "FALTÓ" to p.crit
                dif < -0.5 -> "SOBRÓ" to p.ok
                else -> "CUADRÓ" to p.ok
            }
            // The amount is shown unsigned, because the label already gives the direction.
            Linea(txt, Num.n(abs(dif)), col, negrita = true)
        }
    }
}

/**
 * Draws the label with weight(1f), so it fills the width left by the value. Bold rows paint both
 * label and value in the given colour; other rows keep the label in fg2.
 */
@Composable
private fun Linea(k: String, v: String, color: Color = LocalPaleta.current.fg, negrita: Boolean = false) {
    val p = LocalPaleta.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        T(
            k, 11.5.sp, if (negrita) color else p.fg2,
            if (negrita) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.weight(1f)
        )
        T(v, 11.5.sp, color, if (negrita) FontWeight.Bold else FontWeight.SemiBold, true)
    }
}
