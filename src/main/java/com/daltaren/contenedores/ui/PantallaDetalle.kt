/*
 * Shows one container's detail. When it opens, or when the container changes, it loads the record
 * off the main thread. Only if that record has a constancia does it then fetch and decode the
 * photo. Each result goes into remembered state that DetalleVista draws. An expired session is
 * handed to the shared Estado instead of being shown as an error.
 */
package com.daltaren.contenedores.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.daltaren.contenedores.data.Detalle
import com.daltaren.contenedores.data.NoAutenticado
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** DETALLE: un contenedor y su foto de constancia. */
@Composable
fun PantallaDetalle(e: Estado, cntr: String) {
    val (onLlamar, onWa) = acciones()
    var d by remember { mutableStateOf<Detalle?>(null) }
    var enVivo by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var foto by remember { mutableStateOf<Bitmap?>(null) }
    var fotoEstado by remember { mutableStateOf("") }

    // Keyed on cntr, so switching container cancels the running load and starts a new one; the
    // state above keeps the old values until then.
    LaunchedEffect(cntr) {
        // NoAutenticado must be caught before Exception, otherwise an expired session would show
        // as a load error; so must the cancellation of a load left behind for another container.
        try {
            val r = withContext(Dispatchers.IO) { cargarDetalle(e, cntr) }
            d = r.datos; enVivo = r.enVivo
            if (r.datos.constancia) {
                fotoEstado = "Cargando constancia…"
                foto = bitmap(cargarFoto(e, cntr))
                // A null bitmap means nothing could be decoded, so that case is shown as no saved
                // constancia.
                fotoEstado = if (foto == null) "Sin constancia guardada" else ""
            }
        } catch (ex: NoAutenticado) { e.sesionCaducada() }
        catch (ex: CancellationException) { throw ex }
        catch (x: Exception) { error = "No se pudo cargar (${x.message ?: "sin conexión"})" }
    }

    val ctx = LocalContext.current
    DetalleVista(
        detalle = d, error = error, enVivo = enVivo, foto = foto, fotoEstado = fotoEstado,
        atras = { e.atras() },
        abrirFoto = { e.abrir(Capa.Foto(it.cntr, it.odooRef)) },
        compartir = { c -> fotos[c.cntr]?.let { compartir(ctx, c.cntr, c.odooRef, it) } },
        onLlamar = onLlamar, onWhatsapp = onWa,
    )
}
