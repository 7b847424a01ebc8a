/*
 * Turns screen events into coroutines that update shared Compose state: loading a day's sales, the
 * by-units toggle, login and logout. Loading runs on the IO dispatcher and caches results in
 * Estado, keyed by the ISO date text. It shows them only if that date still matches fecha. Each
 * failure kind changes state differently.
 */
package com.daltaren.contenedores.ui

import androidx.compose.runtime.MutableState
import com.daltaren.contenedores.data.NoAutenticado
import com.daltaren.contenedores.data.OdooProhibido
import com.daltaren.contenedores.data.OdooSinSesion
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Loads one day's sales from Odoo in the background, caches them by date and
// shows them if that day is still the selected one.
internal fun cargarVentas(
    scope: CoroutineScope, conSesion: MutableState<Boolean>, dia: LocalDate, e: Estado,
    cargando: MutableState<Boolean>, fecha: MutableState<String>,
    datos: MutableState<DatosVentas?>, error: MutableState<String?>, forzarPrueba: Boolean,
) {
    if (!conSesion.value) return
    scope.launch {
        cargando.value = true
        try {
            val clave = dia.toString()
            val nuevos = withContext(Dispatchers.IO) { cargarDatosDia(e, forzarPrueba, clave, dia) }
            e.ventasPorDia[clave] = nuevos
            // Stops a slower load from overwriting a newer selection: if the user moves from day 3
            // to day 4 while day 3 loads, day 3 is cached but not shown.
            if (clave == fecha.value) { datos.value = nuevos; error.value = null }
            e.usuarioOdoo = e.odoo.usuario
        } catch (ex: NoAutenticado) {
            e.sesionCaducada()
        } catch (ex: OdooSinSesion) {
            // Unlike NoAutenticado, this clears the flag directly and forgets the user.
            conSesion.value = false; e.usuarioOdoo = null
        } catch (ex: OdooProhibido) {
            // The user is known too, so a user without a sales role gets the notice and "Entrar con otro usuario".
            error.value = ex.message; e.usuarioOdoo = e.odoo.usuario
        } catch (ex: Exception) {
            // Any other exception ends here; datos keeps its previous value.
            error.value = "Sin conexión con Odoo y sin datos guardados de ese día"
        } finally {
            // Runs on every path, so cargando never stays true after the coroutine ends.
            cargando.value = false
        }
    }
}

internal fun onPorUnidadesChanged(e: Estado, porUnidades: MutableState<Boolean>, nuevo: Boolean) {
    // Keeps the state and the value held in e.aj in step.
    porUnidades.value = nuevo; e.aj.ventasPorUnidades = nuevo
}

internal fun onLoginConfirmado(
    scope: CoroutineScope, entrando: MutableState<Boolean>, errorLogin: MutableState<String?>,
    e: Estado, conSesion: MutableState<Boolean>, login: String, clave: String,
) {
    // Set before launching so the old error clears at once; intentarEntrar receives entrando to
    // reset it.
    entrando.value = true; errorLogin.value = null
    scope.launch { intentarEntrar(e, login, clave, conSesion, errorLogin, entrando) }
}

internal fun onCerrarSesion(
    scope: CoroutineScope, e: Estado, conSesion: MutableState<Boolean>, datos: MutableState<DatosVentas?>,
) {
    scope.launch { cerrarSesion(e, conSesion, datos) }
}
