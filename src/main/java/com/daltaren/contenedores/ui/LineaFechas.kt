package com.daltaren.contenedores.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.data.Item

/**
 * Renglón secundario: fechas relevantes según la etapa del item. La llegada
 * prevista se pinta en [crit] si el item va retrasado.
 */
@Composable
fun LineaFechas(item: Item) {
    val p = LocalPaleta.current
    // The listed stages take the planned-dates branch whenever either planned date exists. So the
    // Transferido, Disponible, En puerto and Liberado branches below run only when both planned
    // dates are null.
    val enProx = (item.llegadaPrevista != null || item.salidaPrevista != null) &&
        item.etapa in listOf("Pedido", "Cita agendada", "Transferido", "Disponible", "En puerto", "Liberado")
    data class Dato(val k: String, val v: String)
    val partes = when {
        // Etapa programada con salida o llegada prevista: se muestran esas fechas.
        enProx -> listOfNotNull(
            item.salidaPrevista?.let { Dato("Sale", Fecha.dia(it) ?: "") },
            item.llegadaPrevista?.let { Dato("Llega", Fecha.dia(it) ?: "") },
        )
        item.etapa == "En recepción" -> listOfNotNull(
            item.llegada?.let { Dato("Llegó", Fecha.hace(it) ?: "") },
        )
        item.etapa == "En tránsito" -> listOfNotNull(
            item.salida?.let { Dato("Salió", Fecha.hace(it) ?: "") },
            item.llegadaPrevista?.let { Dato("Llega", Fecha.dia(it) ?: "") },
        )
        item.etapa == "Transferido" -> listOfNotNull(
            item.eta?.let { Dato("ETA", Fecha.dia(it) ?: "") },
            Dato("Descarga", "pendiente"),
        )
        item.etapa == "Disponible" -> listOfNotNull(
            Dato("Disponible", Fecha.hace(item.disponibleDesde) ?: "sí"),
            Dato("Cita", "sin agendar"),
        )
        item.etapa == "En puerto" || item.etapa == "Liberado" -> listOfNotNull(
            item.descarga?.let { Dato("Descarga", Fecha.dia(it) ?: "") },
            item.diasPuerto?.let { Dato("En puerto", "${it} d") },
        )
        // Resto de etapas: recepción, o la ETA mientras no se haya recibido.
        else -> listOfNotNull(
            item.recepcion?.let { Dato("Recibido", Fecha.dia(it) ?: "") },
            (if (item.recepcion == null) item.eta else null)?.let { Dato("ETA", Fecha.dia(it) ?: "") },
        )
    }
    // Guardia: oculta la sección si no hay datos.
    // With no dates to show, the whole row, including the stage label, is skipped.
    if (partes.isEmpty()) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        partes.forEach { d ->
            Row(verticalAlignment = Alignment.Top) {
                T(d.k + " ", size = 12.sp, color = p.fg3)
                // Only the "Llega" value is coloured critical; "ETA" is not, even when delayed.
                val crit = (d.k == "Llega" && item.retraso)
                T(d.v, size = 12.sp, weight = FontWeight.SemiBold,
                    color = if (crit) p.crit else p.fg,
                )
            }
        }
        // These stages get no trailing stage label when their dates are shown.
        if (enProx) {
            // Con horario previsto se muestra también la etapa.
            T(item.etapa, size = 12.sp, color = p.fg3)
        } else when (item.etapa) {
            "En tránsito", "En puerto", "Liberado", "Disponible", "Transferido" -> {}
            else -> T(item.etapa, size = 12.sp, color = p.fg3)
        }
    }
}
