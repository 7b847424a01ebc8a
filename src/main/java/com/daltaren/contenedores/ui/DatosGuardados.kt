package com.daltaren.contenedores.ui

import java.time.LocalDate

/**
 * Datos del día que están guardados, si los hay. Cualquier fallo al leerlos
 * se trata igual que no tener datos.
 */
internal fun datosGuardados(e: Estado, s: String): DatosVentas? = runCatching {
    // A date that fails to parse also ends as null, not an exception.
    e.odoo.diaGuardado(s)?.let { aDatos(it, LocalDate.parse(s)) }
}.getOrNull()
