/*
 * Draws a container list screen: a top bar with search, filter, notification and menu buttons,
 * three status tabs with counts, a freshness notice, removable filter chips and a pull-to-refresh
 * list. All data and actions come in as parameters, and the only local state is whether the
 * overflow menu is open. The list layout depends on `estado`. For "camino" it has delayed,
 * on-the-way and day-grouped scheduled sections; for "puerto" it has buckets by stage and
 * pre-appointment; any other state gets a flat list, sorted newest first for reception states.
 * Small private composables supply the section headers and empty messages.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltaren.contenedores.R
import com.daltaren.contenedores.data.Item
import com.daltaren.contenedores.data.Listado

/**
 * The opt-in is required because PullToRefreshBox is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InicioVista(
    d: Listado?, estado: String, enVivo: Boolean, guardadoMs: Long,
    cargando: Boolean, error: String?, insignia: Int, almacen: String?,
    categoria: String?, onEstado: (String) -> Unit = {}, onQuitarAlmacen: () -> Unit = {},
    onQuitarCategoria: () -> Unit = {}, onFiltros: () -> Unit = {}, onBuscar: () -> Unit = {},
    onCampana: () -> Unit = {}, onActualizar: () -> Unit = {}, onAjustes: () -> Unit = {},
    onSalir: () -> Unit = {}, onAbrir: (String) -> Unit = {}, onLlamar: (String) -> Unit = {},
    onWhatsapp: (String) -> Unit = {},
) {
    val p = LocalPaleta.current
    // Remembered across recompositions; the menu button opens it, and both dismissal and each menu
    // action close it.
    var menu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        // A null or non-positive count adds nothing, so 4 gives " · 4" while null or 0 gives "".
        fun textoConCantidad(x: Int?): String {
            val n = x ?: 0
            return if (n > 0) " · $n" else ""
        }

        BarraSuperior(
            titulo = "Contenedores",
        ) {
            BotonIcono(R.drawable.ic_buscar, onClick = onBuscar)
            BotonIcono(R.drawable.ic_filtro, onClick = onFiltros)
            // `insignia` is passed through as the badge count on the notification button.
            BotonIcono(R.drawable.ic_campana, insignia = insignia, onClick = onCampana)
            Box {
                BotonIcono(R.drawable.ic_menu, onClick = { menu = true })
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = p.panel2) {
                    // Each action closes the menu before calling its callback, so the menu never
                    // stays open behind the next screen.
                    MenuAjustes({ menu = false; onActualizar() }, { menu = false; onAjustes() }, { menu = false; onSalir() }, p)
                }
            }
        }

        // Only these three states have tabs; any other state, such as "recibidos", highlights no
        // tab and instead shows a chip.
        val estadoPrincipal = estado in listOf("camino", "puerto", "recepcion")
        // With no data `r` is null, so every tab label shows without a count.
        val r = d?.resumen
        Pestanas(
            listOf(
                "camino" to "En camino${textoConCantidad(r?.camino)}",
                "puerto" to "En puerto${textoConCantidad(r?.puerto)}",
                "recepcion" to "Recepción${textoConCantidad(r?.recepcion)}",
            ),
            activa = if (estadoPrincipal) estado else null,
            onSel = onEstado,
        )

        // With no data the notice reads "Cargando…" only while loading, otherwise it is empty.
        // Offline, it uses the saved timestamp. Otherwise it uses the data's own timestamp and
        // falls back to "ahora" when Fecha.hace returns null.
        val aviso = when {
            d == null -> if (cargando) "Cargando…" else ""
            !enVivo -> "Sin conexión · datos de ${Fecha.haceMs(guardadoMs)}"
            else -> "Actualizado ${Fecha.hace(d.actualizado) ?: "ahora"} · se refresca cada 3 min"
        }
        // Offline notices use the warning color.
        T(aviso, 10.5.sp, if (!enVivo) p.warn else p.fg3,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), align = TextAlign.Center)

        // Each chip pairs a label with its tap action. The non-tab state chip resets to "camino",
        // and state and category keys are looked up in ESTADOS and CATEGORIAS, showing the raw key
        // when not found.
        val chips = buildList {
            if (!estadoPrincipal) add((ESTADOS[estado] ?: estado) to { onEstado("camino") })
            almacen?.let { add(it to onQuitarAlmacen) }
            categoria?.let { add((CATEGORIAS[it] ?: it) to onQuitarCategoria) }
        }
        if (chips.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top,
            ) { chips.forEach { (etiqueta, onX) -> Chip("$etiqueta  ✕", on = true, onClick = onX) } }
            Spacer(Modifier.height(6.dp))
        }

        // The refresh spinner shows only when reloading existing data, so the first load shows the
        // "Cargando…" text instead. weight(1f) gives the list the rest of the column's height.
        PullToRefreshBox(
            isRefreshing = cargando && d != null,
            onRefresh = onActualizar,
            modifier = Modifier.weight(1f),
        ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An error is shown only when there is no data; with data present the error is ignored
            // and the list stays.
            if (error != null && d == null) { item { ErrorItem(error) } }
            else if (d != null && estado == "camino") {
                val items = d.items
                // Items without `llegada` sort after all dated ones.
                val porLlegada: Comparator<Item> = compareBy(nullsLast()) { it.llegada }
                val atrasados = items.filter { it.retraso }.sortedWith(porLlegada)
                val enCamino = items.filter { !it.retraso }.sortedWith(porLlegada)
                val programados = d.programados.sortedWith(porLlegada)
                // When all three lists are empty, this message appears, and the "En camino" header
                // and its empty note below also appear, because `atrasados` is empty.
                if (atrasados.isEmpty() && enCamino.isEmpty() && programados.isEmpty()) item { SinDatosItem() }
                if (atrasados.isNotEmpty()) {
                    item(key = "h_atr") { CabeceraAtrasados(atrasados, p) }
                    // Keys carry a section prefix ("a_", "c_", "p_") so the same cntr can appear
                    // in two sections without duplicate LazyColumn keys.
                    items(atrasados.size, key = { "a_${atrasados[it].cntr}" }) { ItemFila(atrasados[it], onAbrir, onLlamar, onWhatsapp) }
                }
                // Shown when it has items or there are no delayed ones, so at least one of the two
                // headers is always present.
                if (enCamino.isNotEmpty() || atrasados.isEmpty()) {
                    item(key = "h_cam") { CabeceraEnCamino(enCamino, p) }
                    if (enCamino.isEmpty()) item(key = "v_cam") { VacioEnCamino(p) }
                    items(enCamino.size, key = { "c_${enCamino[it].cntr}" }) { ItemFila(enCamino[it], onAbrir, onLlamar, onWhatsapp) }
                }
                if (programados.isNotEmpty()) {
                    item(key = "h_prog") { CabeceraProgramados(programados, p) }
                    // LinkedHashMap keeps first-seen order, so days appear in the order reached
                    // while walking the `llegada`-sorted list. An item whose `llegadaPrevista`
                    // yields no day goes under "Sin fecha".
                    val porDia = LinkedHashMap<String, MutableList<Item>>()
                    for (x in programados) porDia.getOrPut(Fecha.dia(x.llegadaPrevista) ?: "Sin fecha") { mutableListOf() }.add(x)
                    for ((dia, lista) in porDia) {
                        item(key = "d_$dia") { CabeceraDia(dia, p) }
                        items(lista.size, key = { "p_${lista[it].cntr}" }) { ItemFila(lista[it], onAbrir, onLlamar, onWhatsapp) }
                    }
                }
            } else if (d != null && estado == "puerto") {
                // Pre-cita vencida siempre arriba, separada del resto.
                val vencida: (Item) -> Boolean = { it.precitaVencida || it.precita?.vigencia == "vencida" }
                // Only "En puerto" and "Liberado" items are checked for an expired
                // pre-appointment; the later buckets take other stages straight from d.items.
                val enPuerto = d.items.filter { it.etapa == "En puerto" || it.etapa == "Liberado" }
                val porDescargar = d.items.filter { it.etapa == "Transferido" }
                val grupos = mutableListOf<Pair<String, List<Item>>>()
                // The order of additions to `grupos` is the display order, which puts expired
                // pre-appointments first.
                grupos += "Pre-cita vencida" to enPuerto.filter(vencida)
                val puerto = enPuerto.filterNot(vencida)
                grupos += "Disponible sin cita" to d.items.filter { it.etapa == "Disponible" }
                    .sortedByDescending { it.cntr }
                // A null `precita` counts as "not pending", so items with no pre-appointment land
                // here. The list is sorted by cntr descending.
                grupos += "Sin pre-cita" to puerto.filter { it.precita?.vigencia != "pendiente" }
                    .sortedByDescending { it.cntr }
                // Sorted by `llegada` ascending, with undated items last.
                grupos += "Con pre-cita" to puerto.filter { it.precita?.vigencia == "pendiente" }
                    .sortedWith(compareBy(nullsLast()) { it.llegada })
                grupos += "Disponible con cita" to d.items.filter { it.etapa == "Cita agendada" }
                    .sortedWith(compareBy(nullsLast()) { it.llegada })
                grupos += "Por descargar" to porDescargar
                // Keyed by exactly the group titles above; the `!!` lookup in the loop depends on
                // every title having an entry.
                val icon = mapOf(
                    "Pre-cita vencida" to (R.drawable.ic_alerta to p.crit),
                    "Disponible sin cita" to (R.drawable.ic_reloj to p.warn),
                    "Sin pre-cita" to (R.drawable.ic_reloj to p.warn),
                    "Con pre-cita" to (R.drawable.ic_ticket to p.ok),
                    "Disponible con cita" to (R.drawable.ic_calendario to p.ok),
                    "Por descargar" to (R.drawable.ic_barco to p.fg3),
                )
                // The message appears only when there are no items at all; items whose stage
                // matches no bucket produce no rows and no message.
                if (d.items.isEmpty()) item { ListaVaciaPuerto() }
                for ((titulo, lista) in grupos) {
                    if (lista.isNotEmpty()) {
                        val ic = icon[titulo]!!
                        item(key = "h_$titulo") { CabeceraGrupo(ic, titulo, lista) }
                        // The key is the title plus the cntr, which keeps rows unique across
                        // groups.
                        items(lista.size, key = { titulo + lista[it].cntr }) { ItemFila(lista[it], onAbrir, onLlamar, onWhatsapp, ic) }
                    }
                }
            } else {
                // With d null and no error, for example while first loading, this branch shows
                // nothing.
                if (d != null && d.items.isEmpty()) item { SinDatosEstado(estado) }
                // Recepción / recibidos: orden descendente.
                val enRecepcion = estado in listOf("recepcion", "recibidos", "en_recepcion")
                // For reception states rows are sorted by `llegada` descending, then by cntr
                // descending. Because compareValues ranks null lowest, undated items end up last.
                // Other states keep the incoming order.
                val items = if (enRecepcion) (d?.items ?: emptyList()).sortedWith(compareByDescending<Item> { it.llegada }.thenByDescending { it.cntr }) else (d?.items ?: emptyList())
                // This flat list keys rows by the bare cntr.
                items(items.size, key = { items[it].cntr }) { ItemFila(items[it], onAbrir, onLlamar, onWhatsapp) }
            }
        }
        }   // cierra PullToRefreshBox
    }
}

// ---- piezas de la lista -------------------------------------------------

/** Tarjeta de un contenedor; al tocarla abre su detalle por cntr. */
@Composable
fun ItemFila(
    item: Item, onAbrir: (String) -> Unit, onLlamar: (String) -> Unit,
    onWhatsapp: (String) -> Unit, ic: Pair<Int, Color>? = null,
) = TarjetaContenedor(item, { onAbrir(item.cntr) }, onLlamar, onWhatsapp, ic?.first)

/**
 * The pair supplies the drawable and the tint; the count is the group size.
 */
@Composable
private fun CabeceraGrupo(ic: Pair<Int, Color>, titulo: String, lista: List<Item>) =
    TituloBloque(ic.first, titulo, lista.size, ic.second)

/**
 * The list is used only for its size in the header count.
 */
@Composable
private fun CabeceraAtrasados(lista: List<Item>, p: Paleta) =
    TituloBloque(R.drawable.ic_alerta, "Atrasados", lista.size, p.crit)

@Composable
private fun CabeceraEnCamino(lista: List<Item>, p: Paleta) =
    TituloBloque(R.drawable.ic_camion, "En camino", lista.size, p.transito)

@Composable
private fun CabeceraProgramados(lista: List<Item>, p: Paleta) =
    TituloBloque(R.drawable.ic_calendario, "Programados", lista.size, p.pedido)

/** Cabecera de un día dentro de los programados ("hoy", "mañana", "vie 17 abr"…). */
@Composable
private fun CabeceraDia(dia: String, p: Paleta) =
    T(dia.replaceFirstChar { it.uppercase() }, 12.sp, p.fg2, FontWeight.SemiBold,
        modifier = Modifier.padding(start = 2.dp, top = 4.dp))

/**
 * This note is reached only when both the delayed and on-the-way lists are empty, per the
 * condition that guards the "En camino" section.
 */
@Composable
private fun VacioEnCamino(p: Paleta) =
    T("Nada en camino sin retraso", 12.sp, p.fg3, modifier = Modifier.padding(start = 2.dp))

@Composable
private fun ListaVaciaPuerto() = Vacio("No hay contenedores en puerto")

@Composable
private fun SinDatosItem() = Vacio("No hay contenedores en camino ni programados")

/**
 * The raw state key is shown when ESTADOS has no label for it.
 */
@Composable
private fun SinDatosEstado(estado: String) = Vacio("Sin contenedores: ${ESTADOS[estado] ?: estado}")

/**
 * The error text is shown through the same empty-state component.
 */
@Composable
private fun ErrorItem(error: String) = Vacio(error)

/** Opciones del menú de la barra superior. */
@Composable
private fun MenuAjustes(onActualizar: () -> Unit, onAjustes: () -> Unit, onSalir: () -> Unit, p: Paleta) {
    DropdownMenuItem(text = { T("Actualizar", 14.sp, p.fg) }, onClick = onActualizar)
    DropdownMenuItem(text = { T("Ajustes", 14.sp, p.fg) }, onClick = onAjustes)
    // "Salir" uses the critical color to set it apart from the other two actions.
    DropdownMenuItem(text = { T("Salir", 14.sp, p.crit) }, onClick = onSalir)
}
