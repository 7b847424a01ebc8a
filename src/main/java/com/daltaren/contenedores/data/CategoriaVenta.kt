/*
 * Describes a sale category with its amount and product list.
 */
package com.daltaren.contenedores.data

data class CategoriaVenta(val id: Int, val nombre: String, val importe: Double,
                          val productos: List<ProductoVenta>)
