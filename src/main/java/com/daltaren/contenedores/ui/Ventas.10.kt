package com.daltaren.contenedores.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.daltaren.contenedores.R
import com.daltaren.contenedores.data.ResumenVentas
import com.daltaren.contenedores.data.Ventas

@Composable
fun MasVendidosVista(
    r: ResumenVentas, porUnidades: Boolean, onPorUnidades: (Boolean) -> Unit
) {
    val paleta = LocalPaleta.current
    val lista = Ventas.masVendidos(r, porUnidades)
    // Both the bar scale and each bar use the metric picked by porUnidades. The 1.0 fallback only
    // applies to an empty list, where no bars are drawn.
    val maxV = (if (porUnidades) lista.maxOfOrNull { it.cantidad }
    else lista.maxOfOrNull { it.importe }) ?: 1.0
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item {
            TituloSeccion(
                R.string.main_tab_sales
            ) {
                // Option false means by amount and true means by units. The choice goes out
                // through onPorUnidades, and the highlight follows the porUnidades passed back in.
                SegmentedButton(
                    listOf(
                        SegmentedOpcion(false, R.string.sales_by_amount),
                        SegmentedOpcion(true, R.string.sales_by_units),
                    ), porUnidades, onPorUnidades
                )
            }
        }
        // The header stays above the placeholder so the toggle is still reachable when there is no
        // data.
        if (lista.isEmpty()) item {
            VentasVacio(
                textId = R.string.generic_no_data
            )
        }
        // Keys must be unique within the LazyColumn, so two entries sharing an id would fail.
        // Keying by id keeps each card's state tied to its product when the ordering changes.
        items(lista.size, key = { lista[it].id }) { i ->
            val paleta = LocalPaleta.current
            val p = lista[i]
            // Same metric as maxV, so the top entry fills the bar. For example, 30 against a
            // maximum of 120 gives 0.25.
            val valor = if (porUnidades) p.cantidad else p.importe
            Card(
                colors = CardDefaults.cardColors(containerColor = paleta.card)
            ) {
                Column(Modifier.padding(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                p.nombre,
                                color = paleta.ink,
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold
                            )
                            // This line always shows units and average unit price, whichever mode
                            // is chosen.
                            Text(
                                "${Formato.unidades(p.cantidad, true)} ×" + stringResource(
                                    R.string.sales_avg_unit,
                                    Formato.eur(p.importeMedioUnidad, true)
                                ),
                                color = paleta.mute,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        Text(
                            if (porUnidades) Formato.unidades(
                                p.cantidad, true
                            ) else Formato.eur(
                                p.importe, true
                            ), color = paleta.ink, fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.height(5.dp))
                    // Bar length relative to the best-selling product
                    LinearProgressIndicator(
                        progress = { (valor / maxV).toFloat() },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}
