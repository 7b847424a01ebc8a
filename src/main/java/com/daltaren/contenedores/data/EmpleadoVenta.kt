/*
 * Pairs an employee name with a quantity held as a Double.
 */
package com.daltaren.contenedores.data

data class EmpleadoVenta(val nombre: String, val cantidad: Double)
