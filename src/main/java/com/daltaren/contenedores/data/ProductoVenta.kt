package com.daltaren.contenedores.data

/**
 * Un producto con su total general y el desglose por tarifa/precio.
 */
data class ProductoVenta(
    val id: Int,
    val codigo: String?,
    val nombre: String,
    val cantidad: Double,
    val importe: Double,
    val precios: List<PrecioVenta>,
)
