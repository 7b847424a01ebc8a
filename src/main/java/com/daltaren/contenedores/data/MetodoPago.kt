package com.daltaren.contenedores.data

/**
 * Método de pago con su importe, porcentaje y número de órdenes.
 */
data class MetodoPago(
    val nombre: String,
    val tipo: String?,
    val importe: Double,
    val porcentaje: Double,
    val ordenes: Int,
) {
    /** true si es caja/efectivo: tipo "cash" o, sin tipo, el nombre contiene "caja". */
    val esEfectivo: Boolean
        get() = tipo?.let { it == "cash" } ?: nombre.contains("caja", ignoreCase = true)
}
