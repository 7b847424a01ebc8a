package com.daltaren.contenedores.data

/**
 * Only recibidoPaquetes may be null. For example, esperado 100.0 with 80.0 received gives
 * diferencia 20.0.
 */
data class CuadreEfectivo(
    val facturadoCajas: Double,
    val otrosPagos: Double,
    val entradas: Double,
    val salidas: Double,
    val esperado: Double,
    val recibidoPaquetes: Double?,
    val paquetes: Int,
) {
    // Esperado menos lo recibido; null si aun no hay nada recibido.
    val diferencia: Double? get() = recibidoPaquetes?.let { esperado - it }
}
