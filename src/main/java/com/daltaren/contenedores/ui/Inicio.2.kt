package com.daltaren.contenedores.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.daltaren.contenedores.data.Listado
import com.daltaren.contenedores.data.NoAutenticado
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PantallaInicio(e: Estado) {
    val scope = rememberCoroutineScope()
    val ajustes = e.aj

    // Filtros (por defecto todo) y lista (filtrada por la API).
    var estado by remember { mutableStateOf(ajustes.filtroEstado) }
    // almacen and categoria are written back to e.aj when applied or cleared. estado is only read
    // from ajustes here.
    var almacen by remember { mutableStateOf(ajustes.filtroAlmacen) }
    var categoria by remember { mutableStateOf(ajustes.filtroCategoria) }
    // This is null until the first successful load. It is only replaced on success.
    var datos: Listado? by remember { mutableStateOf(null) }
    var enVivo by remember { mutableStateOf(false) }
    var guardadoMs by remember { mutableLongStateOf(0L) }
    var cargando by remember { mutableStateOf(false) }
    var error: String? by remember { mutableStateOf(null) }
    var mostrarFiltros by remember { mutableStateOf(false) }

    // Recarga de la API (async) con los filtros actuales.
    fun cargar() {
        // Each call starts its own coroutine, and leaving the screen cancels it. cargando goes
        // true here and is reset in finally, so the indicator clears on success, on error and on
        // session expiry alike.
        scope.launch {
            cargando = true
            try {
                // The load runs on IO. The state assignments below run back on the scope's
                // dispatcher, after it returns.
                val r = withContext(Dispatchers.IO) {
                    cargarDatos(e, estado, almacen, categoria)
                }
                datos = r.datos
                enVivo = r.enVivo
                guardadoMs = r.guardadoMs
                // The error is cleared only after a successful load. A failed load keeps the
                // previous datos on screen.
                error = null
                // Si la carga salió de la API se refresca la insignia y se
                // sincroniza en IO antes de terminar la carga.
                if (r.enVivo) {
                    // The badge is refreshed before the sync, and cargando stays true until
                    // sincronizarEnVivo finishes. It only runs when the data came live from the
                    // API.
                    e.refrescarInsignia()
                    withContext(Dispatchers.IO) {
                        sincronizarEnVivo(e)
                    }
                }
            } catch (se: NoAutenticado) {
                // This catch sits ahead of the general Exception catch, so an expired session goes
                // to sesionCaducada rather than showing the connection error.
                e.sesionCaducada()
            } catch (ex: Exception) {
                error = "Sin conexión y sin datos guardados"
            } finally {
                cargando = false
            }
        }
    }

    // Descarga el listado al entrar en la vista (y cuando cambian los filtros).
    LaunchedEffect(estado, almacen, categoria) { cargar() }

    Box(Modifier.fillMaxSize().padding(top = e.recorteSuperior)) {
        Column(
            Modifier.fillMaxSize(),
        ) {
            EncabezadoDashboard(
                idPadre = e.idPadre,
                nombre = e.nombre,
                ayuda = e.ayuda,
                onTransporte = e::transportista,
                onToggleFiltros = { mostrarFiltros = !mostrarFiltros },
                cargando = cargando,
                onRecargar = ::cargar,
                onVolver = e::volver,
                onCerrarSesion = CerrarSesion@{
                    // In safe mode, logging out requires typing the user's name in a confirmation
                    // first. Otherwise it logs out at once.
                    if (ajustes.cerrarSesionSegura) {
                        confirmar(e, "Cerrar sesión",
                            "Para cerrar sesión escribe \"${e.nombre}\".",
                            positivo = "Cerrar sesión") {
                            e.cerrarSesion()
                        }
                    } else {
                        e.cerrarSesion()
                    }
                },
            )

            // Later children draw on top, so the floating button stays above the filter veil and
            // stays clickable.
            Box(Modifier.fillMaxSize()) {
                // Contenedores (por id).
                ListadoContenedores(
                    datos = datos,
                    retencion = ajustes.borradosDias,
                    estado = estado,
                    safeMode = ajustes.safeMode,
                    careOfId = e.careOfId,
                    enVivo = enVivo,
                    guardadoMs = guardadoMs,
                    resumir = ajustes.resumir,
                    error = error,
                    onOpenEquipo = e::equipo,
                    onOpenMovimientos = e::movimientos,
                    onOpenResumen = e::resumen,
                )

                // ── Panel de filtros ──
                AnimatedVisibility(visible = mostrarFiltros) {
                    // The weighted veil takes the space above the panel, which pushes PanelFiltros
                    // to the bottom.
                    Column(Modifier.fillMaxSize()) {
                        // Velo: un clic fuera del panel cierra los filtros.
                        Box(
                            Modifier.weight(1f).fillMaxSize()
                                .background(Color.Black.copy(alpha = 0.4f))
                                .clickable { mostrarFiltros = false },
                        )
                        // Applying or clearing a filter changes the LaunchedEffect keys, which
                        // starts a new load.
                        PanelFiltros(
                            estado = estado,
                            almacen = almacen,
                            categoria = categoria,
                            onAlmacenLibre = { e.selLibre(true, careOf = e.careOfId) },
                            onTipoLibre = { e.selLibre(false, careOf = e.careOfId) },
                            onLimpiarAlmacen = { almacen = null; e.aj.filtroAlmacen = null },
                            onLimpiarCategoria = { categoria = null; e.aj.filtroCategoria = null },
                            onAplicar = { es, al, ca ->
                                estado = es; almacen = al
                                categoria = ca
                                e.aj.filtroAlmacen = al; e.aj.filtroCategoria = ca
                                mostrarFiltros = false       // aplicar también oculta el panel
                            },
                            onCerrar = { mostrarFiltros = false },
                        )
                    }
                }

                // Botón flotante que lleva a Movimientos recuperados.
                FloatingActionButton(
                    onClick = e::recuperados,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                ) { Text("♻️") }
            }
        }
    }
}
