/*
 * Shows the products of a sales summary as a ranked list, switchable between ranking by amount and
 * by units. The flag is held by the caller and comes back through onPorUnidades. The same flag
 * picks the list, the metric for maxV and the highlighted chip. Each row gets its position, the
 * item, the flag and maxV.
 */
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
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.R
import com.daltaren.contenedores.data.ResumenVentas
import com.daltaren.contenedores.data.Ventas

@Composable
fun MasVendidosVista(
    r: ResumenVentas, porUnidades: Boolean, onPorUnidades: (Boolean) -> Unit
) {
    val paleta = LocalPaleta.current
    val lista = Ventas.masVendidos(r, porUnidades)
    // Top value of the active metric, handed to every row; e.g. units 8, 5, 2 give 8. The 1.0
    // fallback only applies to an empty list, where no rows are drawn.
    val maxV = (if (porUnidades) lista.maxOfOrNull { it.cantidad }
    else lista.maxOfOrNull { it.importe }) ?: 1.0
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                T("MÁS VENDIDOS", 10.5.sp, paleta.fg3, FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Both chips read one flag, so exactly one is on. A tap only calls back; nothing
                // changes until the caller passes a new porUnidades.
                Chip("Importe", on = !porUnidades) { onPorUnidades(false) }
                Chip("Unidades", on = porUnidades) { onPorUnidades(true) }
            }
        }
        // The header stays above the placeholder, so the toggle remains reachable on an empty day.
        if (lista.isEmpty()) item {
            Vacio("Sin ventas ese día")
        }
        // Keying by id lets Compose keep each row's identity when the order changes. LazyColumn
        // throws if two items share an id.
        items(lista.size, key = { lista[it].id }) { i ->
            FilaProducto(i + 1, lista[i], porUnidades, maxV)
        }
    }
}
