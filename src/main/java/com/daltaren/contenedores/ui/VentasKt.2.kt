package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import com.daltaren.contenedores.data.Ventas

@Composable
fun VentasHoyVista(d: DatosVentas) {
    val p = LocalPaleta.current
    val r = d.resumen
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
        // Placeholder for the empty case. The items call below adds nothing for an empty list, so
        // without this the heading would stand alone.
        if (d.cajas.isEmpty()) {
            item { SinCajas(p) }
        }
        // Keys must be unique across the whole list or LazyColumn throws. Cajas use the bare id
        // while old sessions carry the "vieja" prefix, so one session id can appear in both lists.
        items(d.cajas, key = { it.id }) { s -> SesionCajaItem(s) }
        // Heading and list are added together, only when there are movements.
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
        T(label.uppercase(), 9.sp, LocalPaleta.current.fg3, FontWeight.SemiBold)
        T(valor, 12.5.sp, color, FontWeight.Bold, true, 1)
    }
}

@Composable
private fun Separador() {
    val p = LocalPaleta.current
    Box(modifier = Modifier.width(1.dp).height(40.dp).background(p.line2))
}
