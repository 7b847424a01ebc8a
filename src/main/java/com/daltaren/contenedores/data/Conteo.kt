/*
 * Holds a count's percentage, counted and requested amounts, and pallets, all of which may be
 * null.
 */
package com.daltaren.contenedores.data

data class Conteo(
    val porcentaje: Int?,
    val contadas: Double?,
    val pedidas: Double?,
    val pallets: Int?,
)
