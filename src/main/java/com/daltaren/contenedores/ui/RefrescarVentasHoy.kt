package com.daltaren.contenedores.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Cada tres minutos vuelve a cargar las ventas, pero solo si el día mostrado es hoy.
 */
internal suspend fun refrescarVentasHoy(
    scope: CoroutineScope,
    conSesion: MutableState<Boolean>,
    dia: LocalDate,
    e: Estado,
    cargando: MutableState<Boolean>,
    fecha: MutableState<String>,
    datos: MutableState<DatosVentas?>,
    error: MutableState<String?>,
) {
    // Never returns; it ends only when the coroutine is cancelled during delay.
    while (true) {
        delay(TRES_MIN)
        // dia is fixed per call, so a screen left open past midnight stops refreshing.
        if (dia == LocalDate.now()) cargarVentas(scope, conSesion, dia, e, cargando, fecha, datos, error, false)
    }
}

private const val TRES_MIN = 3 * 60 * 1000L
