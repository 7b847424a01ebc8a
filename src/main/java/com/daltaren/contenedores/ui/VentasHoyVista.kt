/*
 * Renders one day's sales as a single lazily built scrolling list from a DatosVentas value.
 * VentasHoyVista reads the palette, works out the cash reconciliation from the sales summary and
 * the packages, then emits blocks in a fixed order: header figures, the reconciliation card and
 * its warning, registers still open from another day, the day's registers, and cash movements
 * last. Each private composable draws one block. Some receive the palette as a parameter, while
 * others read LocalPaleta themselves.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.R
import com.daltaren.contenedores.data.CuadreEfectivo
import com.daltaren.contenedores.data.ResumenVentas
import com.daltaren.contenedores.data.SesionCaja
import com.daltaren.contenedores.data.Ventas

@Composable
fun VentasHoyVista(d: DatosVentas) {
    val p = LocalPaleta.current
    val r = d.resumen
    // The reconciliation is computed once here and passed to both the card and the warning, so the
    // two always reflect the same result.
    val c = Ventas.cuadre(r, d.paquetes)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { ResumenCabecera(p, r, d) }
        item { CuadreTarjeta(p, c) }
        item { CuadreAviso(c) }
        // Sesiones que siguen abiertas desde otra jornada.
        items(d.abiertasDeOtroDia, key = { "vieja" + it.id }) { s -> SesionVieja(s, p) }
        item { CajasTitulo(d, p) }
        // The empty message is an extra item. The title above still shows a count of 0.
        if (d.cajas.isEmpty()) {
            item { SinCajas(p) }
        }
        // These keys are bare ids, while old sessions use a "vieja" prefix. LazyColumn keys must
        // be unique, so the prefix lets the same session id appear in both lists.
        items(d.cajas, key = { it.id }) { s -> SesionCajaItem(s) }
        // The title and the list are added together, and only when there is at least one movement,
        // so no empty block is drawn.
        if (r.movimientos.isNotEmpty()) {
            item { MovimientosTitulo(r, p) }
            item { MovimientosLista(p, r) }
        }
    }
}

/** Cifra con etiqueta arriba y valor Mono abajo. */
@Composable
private fun Cifra(label: String, valor: String, modifier: Modifier, color: Color = LocalPaleta.current.fg) {
    Column(modifier = modifier.padding(horizontal = 6.dp, vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        // Labels are always shown uppercased in a small, muted style above the value.
        T(label.uppercase(), 9.sp, LocalPaleta.current.fg3, FontWeight.SemiBold)
        T(valor, 12.5.sp, color, FontWeight.Bold, true, 1)
    }
}

@Composable
private fun Separador() {
    val p = LocalPaleta.current
    // Draws a 1 dp wide, 40 dp tall line in line2 as a vertical divider between the header
    // figures.
    Box(modifier = Modifier.width(1.dp).height(40.dp).background(p.line2))
}

/** Cifras del día: importe, órdenes y cajas. */
@Composable
private fun ResumenCabecera(p: Paleta, r: ResumenVentas, d: DatosVentas) {
    Row(Modifier.fillMaxWidth().background(p.panel, esquina), verticalAlignment = Alignment.CenterVertically) {
        Cifra("Ventas", Num.n(r.importe), Modifier.weight(1f))
        Separador()
        // The order count is converted to Double so it goes through the same Num.n formatter as
        // the amount.
        Cifra("Órdenes", Num.n(r.ordenes.toDouble()), Modifier.weight(1f))
        Separador()
        // Counts only the day's sessions in cajas. Registers left open from other days are not
        // included.
        Cifra("Cajas", "${d.cajas.size}", Modifier.weight(1f))
    }
}

@Composable
private fun CuadreTarjeta(p: Paleta, c: CuadreEfectivo) = CuadreVista(c)

/** Aviso bajo el cuadre cuando falta o sobra efectivo (más de 0,5). */
@Composable
private fun CuadreAviso(c: CuadreEfectivo) {
    val p = LocalPaleta.current
    // With no difference available, the warning is skipped entirely.
    val dif = c.diferencia ?: return
    // There is a 0.5 tolerance on both sides. For example, 0.8 shows the red shortage notice, -0.7
    // shows the surplus notice, and -0.3 shows nothing.
    if (dif > 0.5) AvisoLinea("Falta efectivo: los paquetes no llegan a lo esperado en caja.", p.crit, p.critSoft)
    else if (dif < -0.5) AvisoLinea("Sobra efectivo: los paquetes pasan de lo esperado en caja.", p.warn, p.warnSoft)
}

/** Caja que sigue abierta desde un día anterior. */
@Composable
private fun SesionVieja(s: SesionCaja, p: Paleta) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // When inicio is null, the label falls back to "otro día" instead of a dated day label.
        AvisoLinea("Caja ${s.caja} abierta desde " + (s.inicio?.let { Fecha.etiquetaDia(it.toLocalDate()) } ?: "otro día"), p.warn, p.warnSoft)
        TarjetaCaja(s)
    }
}

@Composable
private fun CajasTitulo(d: DatosVentas, p: Paleta) = TituloBloque(R.drawable.ic_ventas, "Cajas del día", d.cajas.size, p.fg2)

@Composable
private fun SinCajas(p: Paleta) = T("Ninguna caja ese día.", 12.sp, p.fg3, modifier = Modifier.padding(4.dp))

@Composable
private fun SesionCajaItem(s: SesionCaja) = TarjetaCaja(s)

@Composable
private fun MovimientosTitulo(r: ResumenVentas, p: Paleta) =
    TituloBloque(R.drawable.ic_ticket, "Movimientos de caja", r.movimientos.size, p.fg2)

/** Entradas (+) y salidas (−) manuales de efectivo. */
@Composable
private fun MovimientosLista(p: Paleta, r: ResumenVentas) {
    Column(Modifier.fillMaxWidth().background(p.panel, esquina).padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        r.movimientos.forEach { m ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                T(m.nombre, 11.5.sp, p.fg2, maxLines = 1, modifier = Modifier.weight(1f))
                // Negative amounts, the cash outflows, use crit. Zero and positive amounts use ok.
                T(Num.n(m.importe), 11.5.sp, if (m.importe < 0) p.crit else p.ok, FontWeight.SemiBold, true)
            }
        }
    }
}
