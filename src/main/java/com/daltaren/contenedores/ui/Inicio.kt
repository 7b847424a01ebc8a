package com.daltaren.contenedores.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.daltaren.contenedores.data.Listado
import com.daltaren.contenedores.data.NoAutenticado
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Refresco del listado mientras se ve: 3 min. */
private const val TRES_MIN = 3 * 60_000L

/** Orden y nombre de las píldoras de estatus. */
val ESTADOS = linkedMapOf(
    "camino" to "En camino",
    "puerto" to "En puerto",
    "listos_recoger" to "Listos para recoger",
    "listos_precita" to "Listos para pre-cita",
    "en_recepcion" to "En recepción",
    "recibidos" to "Recibidos (30 días)",
    "recepcion" to "Recepción",
    "alertas" to "Con alertas",
)

/** Nombre de cada categoría de operación. */
val CATEGORIAS = mapOf(
    "importacion" to "Importación",
    "nacionalizada" to "Nacionalizada",
    "in_bond" to "In bond",
    "in_bond_sin_dm" to "In bond sin DM",
    "sin" to "Sin categoría",
)

@Composable
fun PantallaInicio(e: Estado) {
    val scope = rememberCoroutineScope()
    val (onLlamar, onWa) = acciones()

    // Only estado survives configuration changes. Almacén and categoría are restored from e.aj
    // instead.
    var estado by rememberSaveable { mutableStateOf("camino") }
    var almacen by remember { mutableStateOf(e.aj.filtroAlmacen) }
    var categoria by remember { mutableStateOf(e.aj.filtroCategoria) }
    var datos by remember { mutableStateOf<Listado?>(null) }
    var enVivo by remember { mutableStateOf(true) }
    // This stays 0 until the first successful load.
    var guardadoMs by remember { mutableLongStateOf(0L) }
    var cargando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var filtros by remember { mutableStateOf(false) }
    var carga by remember { mutableStateOf<Job?>(null) }

    /** Carga el listado con los filtros actuales. */
    fun cargar() {
        // Filters are read before launching, so this load uses the values at call time even if
        // they change while it is suspended.
        val est = estado
        val alm = almacen
        val cat = categoria
        // Each call starts its own coroutine and cancels the previous one, so an older answer never
        // overwrites a newer one; leaving the screen cancels it too. cargando goes true here and is
        // reset in finally, so the indicator clears on success, on error and on session expiry
        // alike; a cancelled load leaves it to the load that replaced it.
        carga?.cancel()
        carga = scope.launch {
            cargando = true
            try {
                // The load runs on IO. The state assignments below run back on the scope's
                // dispatcher, after it returns.
                val r = withContext(Dispatchers.IO) {
                    e.api.contenedores(est, alm, cat)
                }
                datos = r.datos
                enVivo = r.enVivo
                guardadoMs = r.guardadoMs
                // The error is cleared only after a successful load. A failed load keeps the
                // previous datos on screen.
                error = null
                // Si la carga salió de la API se refresca la insignia.
                if (r.enVivo) {
                    e.refrescarInsignia()
                }
            } catch (se: NoAutenticado) {
                // This catch sits ahead of the general Exception catch, so an expired session goes
                // to sesionCaducada rather than showing the connection error.
                e.sesionCaducada()
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                // On failure the last listado stays on screen, marked as not live.
                error = "Sin conexión y sin datos guardados"; enVivo = false
            } finally {
                if (isActive) cargando = false
            }
        }
    }

    // Re-carga al cambiar estatus, almacén o categoría.
    LaunchedEffect(estado, almacen, categoria) { cargar() }
    // Re-carga cada vez que la pantalla vuelve a primer plano, y cada TRES_MIN mientras se ve.
    val lc = LocalLifecycleOwner.current
    // This runs the load on every return to RESUMED, including the first one. The first resume
    // therefore loads alongside the keyed effect above, and the later call cancels the earlier.
    LaunchedEffect(lc) {
        lc.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                cargar()
                delay(TRES_MIN)
            }
        }
    }

    InicioVista(
        d = datos,
        estado = estado,
        enVivo = enVivo,
        guardadoMs = guardadoMs,
        cargando = cargando,
        error = error,
        insignia = e.insignia,
        almacen = almacen,
        categoria = categoria,
        onEstado = { estado = it },
        // Los chips "✕" quitan ese filtro, también en Ajustes.
        onQuitarAlmacen = { almacen = null; e.aj.filtroAlmacen = null },
        onQuitarCategoria = { categoria = null; e.aj.filtroCategoria = null },
        onFiltros = { filtros = true },
        onBuscar = { e.abrir(Capa.Buscar) },
        onCampana = { e.tab = "avisos" },
        onActualizar = { cargar() },
        onAjustes = { e.abrir(Capa.Ajustes) },
        onSalir = { e.salir() },
        onAbrir = { e.abrir(Capa.Detalle(it)) },
        onLlamar = onLlamar,
        onWhatsapp = onWa,
    )

    if (filtros) {
        HojaFiltros(
            // This is null until the first load succeeds.
            d = datos,
            estado = estado,
            almacen = almacen,
            categoria = categoria,
            cerrar = { filtros = false },
            aplicar = { est, alm, cat ->
                almacen = alm; categoria = cat; estado = est
                e.aj.filtroAlmacen = alm; e.aj.filtroCategoria = cat
                filtros = false
            },
        )
    }
}
