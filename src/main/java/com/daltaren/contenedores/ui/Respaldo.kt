package com.daltaren.contenedores.ui

import com.daltaren.contenedores.data.DiaVentas
import com.daltaren.contenedores.data.Resultado
import com.daltaren.contenedores.data.Ventas
import java.time.LocalDate
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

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
