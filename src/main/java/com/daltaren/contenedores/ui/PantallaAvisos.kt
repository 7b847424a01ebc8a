/*
 * Shows the list of notices, loaded once from e.api.avisos() on the IO dispatcher. Read and unread
 * state lives in e.aj, not in the list. Marking a notice writes to e.aj, bumps the marcas counter
 * to force a redraw, and refreshes the badge through e.refrescarInsignia. A NoAutenticado failure
 * hands over to e.sesionCaducada, and any other exception leaves r null and shows an error
 * message. A result that was not loaded live gets a banner with its age.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.data.Aviso
import com.daltaren.contenedores.data.NoAutenticado
import com.daltaren.contenedores.data.Resultado
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lista de avisos: los no leídos marcados; al tocar uno se marca leído y se abre su contenedor. */
@Composable
fun PantallaAvisos(e: Estado) {
    val p = LocalPaleta.current
    var r by remember { mutableStateOf<Resultado<Pair<List<Aviso>, Long>>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Cambia con cada marca de leído para repintar la lista.
    var marcas by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the load runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        try {
            r = withContext(Dispatchers.IO) { e.api.avisos() }
        } catch (x: NoAutenticado) {
            e.sesionCaducada()
        } catch (x: Exception) {
            error = "Sin conexión y sin avisos guardados"
        }
    }
    val avisos = r?.datos?.first.orEmpty()
    // The marcas >= 0 check reads the counter, so each increment makes this expression, and its
    // esNuevo calls, run again.
    val hayNuevos = marcas >= 0 && avisos.any { e.aj.esNuevo(it.id) }
    Column(Modifier.fillMaxSize()) {
        BarraSuperior("Avisos") {
            if (hayNuevos)
                T("Marcar todo leído", 12.5.sp, p.navOn, FontWeight.SemiBold, modifier = Modifier
                    .clickable {
                        // The button only exists while hayNuevos is true, so avisos is not empty
                        // and maxOf cannot throw. For ids 3, 7 and 5 it passes 7.
                        e.aj.marcarTodo(avisos.maxOf { it.id }); marcas++; e.refrescarInsignia()
                    }.padding(10.dp))
        }
        // takeIf keeps the banner for results not loaded live, and guardadoMs gives their age.
        r?.takeIf { !it.enVivo }?.let {
            T("Sin conexión · datos de ${Fecha.haceMs(it.guardadoMs)}", 11.5.sp, p.warn,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp))
        }
        error?.let { Vacio(it) }
        // Waits for a result, so this message is not shown while loading or after an error, when r
        // stays null.
        if (r != null && avisos.isEmpty()) Vacio("No hay avisos")
        LazyColumn(
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying on id keeps each row's state tied to its notice when the list changes.
            items(avisos, key = { it.id }) { a ->
                val nuevo = marcas >= 0 && e.aj.esNuevo(a.id)
                Row(
                    Modifier.fillMaxWidth().background(if (nuevo) p.panel2 else p.panel, esquina)
                        .clickable {
                            e.aj.marcarLeido(a.id); marcas++; e.refrescarInsignia()
                            // A notice with a blank cntr is only marked read and opens no
                            // container.
                            if (a.cntr.isNotBlank()) e.abrir(Capa.Detalle(a.cntr))
                        }.padding(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(Modifier.padding(top = 5.dp).size(8.dp).background(
                        when { !nuevo -> p.panel; a.urgente -> p.crit; else -> p.navOn }, CircleShape))
                    Column(Modifier.padding(start = 10.dp).weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        T(a.titulo, 13.5.sp, if (a.urgente) p.crit else p.fg,
                            if (nuevo) FontWeight.SemiBold else FontWeight.Normal)
                        a.detalle?.let { T(it, 12.sp, p.fg2) }
                        // A blank container code is dropped, so only the age is shown, with no
                        // separator.
                        T(listOfNotNull(a.cntr.ifBlank { null }, Fecha.hace(a.creado)).joinToString(" · "),
                            11.sp, p.fg3, mono = true)
                    }
                }
            }
        }
    }
}
