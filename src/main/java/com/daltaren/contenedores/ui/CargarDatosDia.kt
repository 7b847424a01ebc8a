package com.daltaren.contenedores.ui

import com.daltaren.contenedores.data.ErrorApi
import java.time.LocalDate

/**
 * Resuelve a qué servidor conectarse, lo anota en el estado y descarga el día.
 * Si Odoo responde 404, recurre al respaldo.
 */
internal suspend fun cargarDatosDia(e: Estado, forzarPrueba: Boolean, f: String, dia: LocalDate): DatosVentas {
    // Set before downloading, so e.conexion is updated even when the download fails.
    e.conexion = e.odoo.resolver(forzarPrueba)
    val resultado = try {
        e.odoo.dia(f)
    } catch (ex: ErrorApi) {
        // Only 404 falls back; other errors propagate unchanged.
        if (ex.codigo != 404) throw ex
        respaldo(e, f, dia)
    }
    return aDatos(resultado, dia)
}
