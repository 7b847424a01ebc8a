/*
 * Renders one container item as a clickable card. A header row holds a status marker, the
 * container code, an optional category tag and the Odoo reference. Below it come dates,
 * pre-appointment lines, the driver row with contact buttons, reception state, products,
 * warehouse, alerts and a delay notice. Tapping the card calls onClick, while the two buttons pass
 * the item's phone to onLlamar or onWhatsapp, so the caller decides what happens. Colors come from
 * the palette in LocalPaleta, and one critical flag overrides the stage color of the marker.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.R
import com.daltaren.contenedores.data.Item

@Composable
fun TarjetaContenedor(
    item: Item,
    onClick: () -> Unit,
    onLlamar: (String) -> Unit,
    onWhatsapp: (String) -> Unit,
    icono: Int? = null,
) {
    val p = LocalPaleta.current
    // Critical when the item is delayed or any alert is flagged critical; with an empty alert
    // list, any returns false and only retraso decides.
    val critica = item.retraso || item.alertas.any { a -> a.critica }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(p.panel, esquina)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // Cabecera: color de estado + contenedor + categoría + ref de Odoo
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both marker variants apply the same rule, critical color first and stage color
            // otherwise: a 16-size icon when a resource is given, else an 8 dp dot.
            if (icono != null) {
                Ico(icono, if (critica) p.crit else colorEtapa(p, item.etapa), size = 16)
            } else {
                Box(
                    Modifier.size(8.dp).background(
                        if (critica) p.crit else colorEtapa(p, item.etapa), CircleShape)
                )
            }
            // weight(1f) gives the code all the remaining width, which pushes the category tag and
            // the reference to the right edge.
            Box(Modifier.padding(start = 8.dp).weight(1f)) {
                Codigo(item.cntr, 14.sp)
            }
            // Etiqueta de categoría (solo directos)
            val cat = item.categoria
            // If CATEGORIAS has no label for the key, the raw category value is shown instead.
            if (item.flujo == "directo" && cat != null) {
                T(
                    CATEGORIAS[cat] ?: cat,
                    size = 9.5.sp, color = p.fg2, weight = FontWeight.SemiBold,
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .border(1.dp, p.line, esquina)
                        .padding(horizontal = 5.dp, vertical = 1.dp),
                )
            }
            val r = item.odooRef
            if (r != null) {
                Copiable(r, "pedido de Odoo", size = 11.5.sp, weight = FontWeight.SemiBold, color = p.odoo, mono = true)
            }
        }

        LineaFechas(item)

        // Pre-cita pendiente — fecha + ventana + transportista en una sola línea
        val precita = item.precita?.takeIf { x -> x.vigencia == "pendiente" }
        if (precita != null) {
            // listOfNotNull drops a missing window or carrier, but the first part is always there.
            // An unformattable date falls back to the raw string, and a null date leaves just
            // "Pre-cita" after trim. With no window, the parts join as "Pre-cita <day> ·
            // <carrier>".
            val partes = listOfNotNull(
                "Pre-cita ${Fecha.dia(precita.fecha) ?: (precita.fecha ?: "")}".trim(),
                horaVentana(precita.ventana),
                precita.transportista?.let { nombreCorto(it) },
            )
            T(partes.joinToString(" · "), size = 12.sp, color = p.ok, weight = FontWeight.SemiBold)
        }
        // Coral ya permite la pre-cita y aún no hay una pendiente.
        if (item.precita?.vigencia != "pendiente" && item.precitaLista) {
            // The condition is the exact complement of the pending check above, so this notice and
            // the pre-cita line never show together. A null precita also passes it.
            T("Coral ya permite hacer la pre-cita", size = 12.sp, color = p.warn, weight = FontWeight.SemiBold)
        }

        // Chofer + matrícula, teléfono debajo y botones de llamada y WhatsApp al lado
        if (item.chofer != null || item.matricula != null) {
            // A phone number alone does not open this row; a driver or a plate is required.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The shortened name is displayed, but the full name is what gets copied.
                        item.chofer?.let { c -> Copiable(nombreCorto(c), "nombre del chofer", copia = nombreCompleto(c), size = 12.5.sp, weight = FontWeight.Medium) }
                        // The separator appears only when both the name and the plate are present.
                        if (item.chofer != null && item.matricula != null) T(" · ", size = 12.5.sp, color = p.fg3)
                        item.matricula?.let { m -> Copiable(m, "chapa", size = 12.5.sp, weight = FontWeight.Medium) }
                    }
                    item.telefono?.let { t ->
                        Copiable(t, "teléfono", size = 11.5.sp, color = p.fg3, mono = true)
                    }
                }
                // The buttons sit outside the weighted column, which keeps them at the right edge.
                // Both buttons hand the same number to their callbacks.
                val tel = item.telefono
                if (tel != null) {
                    Spacer(Modifier.width(6.dp))
                    MiniBoton(R.drawable.ic_tel, p.fg) { onLlamar(tel) }
                    Spacer(Modifier.width(6.dp))
                    MiniBoton(R.drawable.ic_chat, p.wa) { onWhatsapp(tel) }
                }
            }
        }

        // Estado de recepción
        EstadoRecepcion(item)

        // Producto + proveedor
        val prod = item.productos.joinToString(" · ") { pr -> "${pr.nombre} × ${Num.n(pr.cantidad)}" }
        // Each product becomes "name × qty". Empty parts are filtered out before joining, so "A ×
        // 2 · B × 1" plus supplier "P" reads "A × 2 · B × 1 · P" with no stray separator.
        if (prod.isNotEmpty() || item.proveedor != null) {
            T(listOf(prod, item.proveedor ?: "").filter { s -> s.isNotEmpty() }.joinToString(" · "),
                size = 11.5.sp, color = p.fg2, maxLines = 2)
        }

        item.almacen?.let { a -> T("→ $a", size = 11.sp, color = p.fg3) }

        // Avisos del contenedor (sin el de retraso de llegada), como máximo dos
        val avisos = item.alertas.filter { a -> a.tipo != "retraso_llegada" }
        for (a in avisos.take(2)) {
            // Critical alerts use the crit/critSoft pair and all others use warn/warnSoft.
            AvisoLinea(a.etiqueta, if (a.critica) p.crit else p.warn, if (a.critica) p.critSoft else p.warnSoft)
        }

        // Incidencia / retraso
        if (item.retraso) {
            // This runs whenever retraso is true, independent of the alerts above. The wording
            // depends on whether an expected arrival date is known.
            val texto = if (item.llegadaPrevista != null)
                "Pasó la llegada prevista (${Fecha.dia(item.llegadaPrevista)}) y no ha llegado"
            else "Salió hace más de 24 h y no ha llegado"
            AvisoLinea(texto, p.crit, p.critSoft)
        }
    }
}
