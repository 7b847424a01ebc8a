/*
 * Searches items by a text query, with an optional filter that includes closed ones, and lists the
 * matches. PantallaBuscar owns the state. Each change of query or filter restarts a keyed effect
 * that waits, calls e.api.buscar on the IO dispatcher and stores either the list or a status
 * message. BuscarVista only renders what it receives and reports edits back through callbacks, so
 * it can be shown without an Estado. The result area checks its cases in a fixed order: status
 * message first, then no search yet, then an empty list, then a header followed by one row per
 * item.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.R
import com.daltaren.contenedores.data.Item
import com.daltaren.contenedores.data.NoAutenticado
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// BUSCAR — foco de entrada. Debounce: cada cambio de la consulta o del filtro
// relanza el efecto y cancela la búsqueda anterior. Indicador "Buscando…" mientras tanto.
@Composable
fun PantallaBuscar(e: Estado) {
    // The first element of the pair is handed to each row as the call action and the second as the
    // WhatsApp action.
    val (llamar, wa) = acciones()
    var q by rememberSaveable { mutableStateOf("") }          // la búsqueda sobrevive al giro
    var cerrados by rememberSaveable { mutableStateOf(false) }
    // Results and message use plain remember while q and cerrados are saveable, so after a
    // rotation they start again as null and "". The effect then runs again with the restored keys
    // and repeats the search.
    var res by remember { mutableStateOf<List<Item>?>(null) }
    var estadoMsg by remember { mutableStateOf("") }           // "" quieto · "Buscando…"
    val foco = remember { FocusRequester() }

    // foco de entrada al abrir la pantalla; un fallo al pedirlo se ignora
    LaunchedEffect(Unit) { runCatching { foco.requestFocus() } }

    // debounce: menos de 2 caracteres limpia, si no espera 350 ms y busca
    LaunchedEffect(q, cerrados) {
        // The length check uses the trimmed text, so " A " counts as one character and clears the
        // results, yet the untrimmed q is what buscar receives. Null results show the hint that
        // asks for at least 2 characters.
        if (q.trim().length < 2) { res = null; estadoMsg = ""; return@LaunchedEffect }
        // If q or cerrados changes during this wait, the effect is cancelled here and no request
        // is sent. Typing "ABC" quickly therefore makes one call, not two.
        delay(350)
        // The message is set only after the wait, so the hint or the previous results stay visible
        // during the debounce.
        estadoMsg = "Buscando…"
        // The CancellationException catch must come before the generic one. Rethrowing it lets a
        // superseded search end quietly instead of showing the no-connection message.
        try {
            res = withContext(Dispatchers.IO) { e.api.buscar(q, cerrados) }
            estadoMsg = ""
        } catch (ex: NoAutenticado) { e.sesionCaducada() }
        catch (ex: CancellationException) { throw ex }
        catch (ex: Exception) { estadoMsg = "Sin conexión: la búsqueda necesita internet" }
    }

    // The filter callback flips cerrados. Tapping a row pushes Capa.Detalle with that row's
    // string.
    BuscarVista(
        q, { q = it }, cerrados, { cerrados = !cerrados }, res, estadoMsg, foco,
        { e.atras() }, { e.abrir(Capa.Detalle(it)) }, llamar, wa,
    )
}

// Cuerpo de la pantalla de búsqueda, sin Estado: todo llega por parámetros.
@Composable
fun BuscarVista(
    q: String,
    onQ: (String) -> Unit,
    cerrados: Boolean,
    onCerrados: () -> Unit,
    res: List<Item>?,
    estado: String,
    foco: FocusRequester = remember { FocusRequester() },
    atras: (() -> Unit)? = null,
    onAbrir: (String) -> Unit = {},
    onLlamar: (String) -> Unit = {},
    onWhatsapp: (String) -> Unit = {},
) {
    val paleta = LocalPaleta.current
    Column(Modifier.fillMaxSize()) {
        BarraSuperior("Buscar", atras)
        // input
        Row(
            Modifier.padding(horizontal = 12.dp).fillMaxWidth().height(44.dp)
                .background(paleta.panel, esquina).border(1.dp, paleta.line, esquina)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Ico(R.drawable.ic_buscar, paleta.fg3, 17)
            Box(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                if (q.isEmpty()) T("Contenedor, factura, chofer, chapa…", 14.sp, paleta.fg3)
                // The hint is drawn earlier in the same Box, so it lies beneath the field and
                // disappears once q has a character. The search key on the keyboard has no handler
                // here; the debounce starts every search.
                BasicTextField(q, onQ, Modifier.fillMaxWidth().focusRequester(foco),
                    textStyle = TextStyle(color = paleta.fg, fontSize = 14.sp), singleLine = true,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters,
                        imeAction = ImeAction.Search),
                    cursorBrush = SolidColor(paleta.fg))
            }
            // Clearing sets q to "", and the effect then resets the results to null.
            if (q.isNotEmpty()) Box(Modifier.clickable { onQ("") }.padding(4.dp)) { Ico(R.drawable.ic_cerrar, paleta.fg3, 16) }
        }
        // filtros
        Row(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            Chip("Incluir cerrados", cerrados, onClick = { onCerrados() })
        }
        // resultados
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The message is checked first, so "Buscando…" or the offline text replaces any
            // earlier results.
            when {
                estado.isNotEmpty() -> item { EstadoBusqueda(estado) }
                res == null -> item { SinBusqueda() }
                res.isEmpty() -> item { SinResultados(cerrados) }
                else -> {
                    item { Cabecera(res, paleta) }
                    // Rows are keyed by cntr, so every item in one list needs a distinct cntr; a
                    // repeated key makes LazyColumn fail.
                    items(res, key = { it.cntr }) { ItemFila(it, onAbrir, onLlamar, onWhatsapp) }
                }
            }
        }
    }
}

// ---- piezas de la lista de resultados ----------------------------------

@Composable
private fun Cabecera(res: List<Item>, paleta: Paleta) =
    T("${res.size} resultado${if (res.size == 1) "" else "s"}", 11.sp, paleta.fg3, FontWeight.SemiBold,
        modifier = Modifier.padding(start = 2.dp, top = 4.dp))

/**
 * Shows the status string exactly as the effect set it.
 */
@Composable
private fun EstadoBusqueda(estado: String) = Vacio(estado)

@Composable
private fun SinBusqueda() = Vacio("Escribe al menos 2 caracteres")

/**
 * The hint to enable the filter appears only while closed items are excluded.
 */
@Composable
private fun SinResultados(cerrados: Boolean) =
    Vacio(if (cerrados) "Sin resultados" else "Sin resultados. Prueba con «Incluir cerrados»")
