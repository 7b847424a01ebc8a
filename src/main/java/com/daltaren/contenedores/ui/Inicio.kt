package com.daltaren.contenedores.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.daltaren.contenedores.data.Listado
import kotlinx.coroutines.launch

/** TTL del caché: 3 min. */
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
    val paleta = LocalPaleta.current
    val scope = rememberCoroutineScope()
    val (onLlamar, onWa) = acciones()

    // Only estado survives configuration changes. Almacén and categoría are restored from e.aj
    // instead.
    var estado by rememberSaveable { mutableStateOf("camino") }
    var almacen by androidx.compose.runtime.remember { mutableStateOf(e.aj.filtroAlmacen) }
    var categoria by androidx.compose.runtime.remember { mutableStateOf(e.aj.filtroCategoria) }
    var datos by androidx.compose.runtime.remember { mutableStateOf<Listado?>(null) }
    var enVivo by androidx.compose.runtime.remember { mutableStateOf(true) }
    // This stays 0 until the first successful load.
    var guardadoMs by androidx.compose.runtime.remember { mutableLongStateOf(0L) }
    var cargando by androidx.compose.runtime.remember { mutableStateOf(false) }
    var error by androidx.compose.runtime.remember { mutableStateOf<String?>(null) }
    var filtros by androidx.compose.runtime.remember { mutableStateOf(false) }

    /** Carga el listado con los filtros actuales. */
    fun cargar() {
        // Filters are read before launching, so this load uses the values at call time even if
        // they change while it is suspended.
        val est = estado
        val alm = almacen
        val cat = categoria
        val termBuscar = e.aj.termBuscar
        scope.launch {
            cargando = true; error = null
            // TRES_MIN is 3 * 60_000 = 180,000 ms, the cache lifetime passed to vivoOCache.
            val res = e.cargar.vivoOCache(est, alm, cat, termBuscar, e.aj, TRES_MIN)
            res.onSuccess {
                datos = it.listado; enVivo = it.enVivo; guardadoMs = it.guardadoMs
            }.onFailure {
                // On failure the last listado stays on screen, marked as not live.
                error = it.message; enVivo = false
            }
            cargando = false
        }
    }

    // Re-carga al cambiar estatus, almacén o categoría.
    LaunchedEffect(estado, almacen, categoria) { cargar() }
    // Re-carga cada vez que la pantalla vuelve a primer plano.
    val lc = LocalLifecycleOwner.current
    // This runs the load on every return to RESUMED, including the first one. The first resume
    // therefore loads alongside the keyed effect above. Each call is its own coroutine, and the
    // one that finishes last sets datos.
    LaunchedEffect(lc) {
        lc.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            cargar()
        }
    }

    // The almacén and categoría taps step to the next entry and wrap around. An unknown value has
    // index -1, so it goes to the first entry. For example, "sin" at index 5 of 6 wraps to
    // "todas".
    InicioVista(
        listado = datos,
        estado = estado,
        enVivo = enVivo,
        guardadoMs = guardadoMs,
        cargando = cargando,
        error = error,
        insignia = e.insignia,
        almacen = almacen,
        categoria = categoria,
        onEstado = { estado = it },
        onAlmacen = {
            val almacenes = e.db.almacenes()
            val idx = almacenes.indexOf(almacen)
            almacen = almacenes[(idx + 1) % almacenes.size]
            e.aj.filtroAlmacen = almacen
        },
        onCategoria = {
            val cats = listOf("todas") + CATEGORIAS.keys
            val idx = cats.indexOf(categoria)
            categoria = cats[(idx + 1) % cats.size]
            e.aj.filtroCategoria = categoria
        },
        onFiltros = { filtros = true },
        onBuscar = { e.abrir(Capa.Buscar) },
        onAvisos = { e.setTab("avisos") },
        onSincronizar = { cargar() },
        onAjustes = { e.abrir(Capa.Ajustes) },
        onSalir = { e.salir() },
        onDetalle = { e.abrir(Capa.Detalle(it)) },
        onLlamar = onLlamar,
        onWa = onWa,
    )

    if (filtros) {
        // This is null until the first load succeeds.
        val presentes = datos
        HojaFiltros(
            listado = presentes,
            estado = estado,
            almacen = almacen,
            categoria = categoria,
            onCerrar = { filtros = false },
            onAplicar = { alm, cat, est ->
                almacen = alm; categoria = cat; estado = est
                e.aj.filtroAlmacen = alm; e.aj.filtroCategoria = cat
                filtros = false
            },
        )
    }
}
