/*
 * Holds a product name with an optional quantity and unit; either may be null.
 */
package com.daltaren.contenedores.data

data class Producto(val nombre: String, val cantidad: Double?, val unidad: String?)
