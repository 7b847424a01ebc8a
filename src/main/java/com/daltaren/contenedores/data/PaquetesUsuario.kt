/*
 * Holds one user's package count and total, used as an entry in PaquetesDia's per-user breakdown.
 */
package com.daltaren.contenedores.data

data class PaquetesUsuario(val nombre: String, val paquetes: Int, val total: Double)
