package com.daltaren.contenedores.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cierra la sesión de Odoo y olvida el usuario y las ventas cargadas.
 */
internal suspend fun cerrarSesion(e: Estado, conSesion: MutableState<Boolean>, datos: MutableState<DatosVentas?>) {
    // Logout finishes first; if it throws, the user and cached sales stay.
    withContext(Dispatchers.IO) { salirDeOdoo(e) }
    e.usuarioOdoo = null
    e.ventasPorDia.clear()
    conSesion.value = false
    datos.value = null
}
