package com.daltaren.contenedores.ui

import androidx.compose.runtime.MutableState
import com.daltaren.contenedores.data.DiaVentas
import com.daltaren.contenedores.data.Resultado
import com.daltaren.contenedores.data.Ventas
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Each get/set pair touches only value, so a write goes through Compose state and readers of that
 * state recompose.
 */
private fun getFecha(fecha: MutableState<String>): String {
    return fecha.value
}

private fun setFecha(fecha: MutableState<String>, value: String) {
    fecha.value = value
}

private fun getSub(sub: MutableState<String>): String {
    return sub.value
}

private fun setSub(sub: MutableState<String>, value: String) {
    sub.value = value
}

private fun getDatos(datos: MutableState<DatosVentas>): DatosVentas {
    return datos.value
}

private fun setDatos(datos: MutableState<DatosVentas>, value: DatosVentas) {
    datos.value = value
}

private fun getCargando(cargando: MutableState<Boolean>): Boolean {
    return cargando.value
}

private fun setCargando(cargando: MutableState<Boolean>, value: Boolean) {
    cargando.value = value
}

private fun getError(error: MutableState<String>): String {
    return error.value
}

private fun setError(error: MutableState<String>, value: String) {
    error.value = value
}

private fun getConSesion(conSesion: MutableState<Boolean>): Boolean {
    return conSesion.value
}

private fun setConSesion(conSesion: MutableState<Boolean>, value: Boolean) {
    conSesion.value = value
}

private fun getPorUnidades(porUnidades: MutableState<Boolean>): Boolean {
    return porUnidades.value
}

private fun setPorUnidades(porUnidades: MutableState<Boolean>, value: Boolean) {
    porUnidades.value = value
}

private fun getEntrando(entrando: MutableState<Boolean>): Boolean {
    return entrando.value
}

private fun setEntrando(entrando: MutableState<Boolean>, value: Boolean) {
    entrando.value = value
}

private fun getErrorLogin(errorLogin: MutableState<String>): String {
    return errorLogin.value
}

private fun setErrorLogin(errorLogin: MutableState<String>, value: String) {
    errorLogin.value = value
}

// Splits the boxes into those of the given day and older ones.
internal fun aDatos(r: Resultado<DiaVentas>, d: LocalDate): DatosVentas {
    // Both closed and open boxes go into the split for d; delDia and viejas take the two halves of
    // the returned pair.
    val (delDia, viejas) = Ventas.cajasDelDia(r.datos.cerradas, r.datos.abiertas, d)
    return DatosVentas(
        fecha = d,
        resumen = r.datos.resumen,
        paquetes = r.datos.paquetes,
        cajas = delDia,
        abiertasDeOtroDia = viejas,
        enVivo = r.enVivo,
        guardadoMs = r.guardadoMs,
    )
}

// Loads the parts of the day in parallel and joins them into one result.
internal suspend fun respaldo(e: Estado, f: String, d: LocalDate): Resultado<DiaVentas> =
    coroutineScope {
        // All four loads start before any await, so they run at the same time. Inside
        // coroutineScope, a failure in one cancels the rest and is rethrown here.
        val resR = async { e.respaldoRes(f) }
        val paqR = async { e.respaldoPaq(f) }
        val cerR = async { e.respaldoCer(d) }
        val abiR = async { e.respaldoAbi() }
        val r = resR.await()
        // Only the summary's enVivo and guardadoMs go into the joined result; any such flags of
        // the other three parts are dropped. When the package load returns null, paquetes is null.
        DiaVentas(
            r.datos,
            paqR.await()?.datos,
            cerR.await(),
            abiR.await(),
        ).let { Resultado(it, enVivo = r.enVivo, guardadoMs = r.guardadoMs) }
    }

// Las cuatro lecturas sueltas de Odoo que usa el respaldo.
private fun Estado.respaldoRes(f: String) = odoo.resumen(f)

// Sin paquetes (o si su lectura falla) el cuadre dice "Sin paquetes…".
private fun Estado.respaldoPaq(f: String) = runCatching { odoo.paquetes(f) }.getOrNull()

private fun Estado.respaldoCer(d: LocalDate) = Ventas.cerradasEl(odoo.sesionesCerradasRecientes().datos, d)

private fun Estado.respaldoAbi() = odoo.sesionesAbiertas().datos
