/*
 * Draws one ranked row for a sold product: a header row with the position, the name and the chosen
 * figure, then a bar row scaled against max with the other figure beside it. The porUnidades flag
 * decides whether cantidad or importe drives both the bold figure and the bar, and the one not
 * chosen goes in the small trailing text.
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
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.data.ProductoVenta

/**
 * Fila de un producto vendido: posición, nombre y valor principal, y debajo una barra
 * proporcional a [max] junto con la métrica secundaria.
 */
@Composable
internal fun FilaProducto(n: Int, pr: ProductoVenta, porUnidades: Boolean, max: Double) {
    val p = LocalPaleta.current
    // v is the metric that sets the bar width, so it must match the figure shown in the header
    // row.
    val v = if (porUnidades) pr.cantidad else pr.importe
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(p.panel, esquina).padding(horizontal = 10.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fixed 18.dp width matches the bar row's start padding, so bars line up under the
            // names.
            T("$n", 10.5.sp, p.fg3, mono = true, modifier = Modifier.width(18.dp))
            Copiable(
                texto = pr.nombre, que = "producto",
                size = 12.sp, weight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // The " u" suffix marks the units figure, in both the header and the trailing text.
            T(
                if (porUnidades) Num.n(pr.cantidad) + " u" else Num.n(pr.importe),
                12.sp, weight = FontWeight.Bold, mono = true, modifier = Modifier.padding(start = 8.dp),
            )
        }
        // Barra con la métrica seleccionada relativa al máximo (mínimo visible 2 %).
        Row(
            modifier = Modifier.padding(start = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1f).height(4.dp).background(p.panel2, esquina)) {
                // The fill fraction is v divided by max, held between 0.02 and 1; for example 30
                // of 120 gives 0.25, while 1 of 200 gives 0.005, which is raised to 0.02.
                Box(
                    modifier = Modifier
                        .fillMaxWidth((v / max).toFloat().coerceIn(0.02f, 1f))
                        .height(4.dp).background(p.accent, esquina),
                )
            }
            // This shows the metric the bar does not use, and the leading spaces set it apart from
            // the bar.
            T(
                if (porUnidades)
                    "  ${Num.n(pr.importe)}"
                else
                    "  ${Num.n(pr.cantidad)} u",
                10.sp, p.fg3, mono = true,
            )
        }
    }
}
