/*
 * Dated sales summary with order count, total amount, and category, payment and cash-movement
 * breakdowns.
 */
package com.daltaren.contenedores.data

data class ResumenVentas(
    val fecha: String,
    val ordenes: Int,
    val importe: Double,
    val categorias: List<CategoriaVenta>,
    val pagos: List<MetodoPago>,
    val movimientos: List<MovimientoCaja>
)
