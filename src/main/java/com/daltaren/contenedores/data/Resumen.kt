/*
 * Holds four integer counts keyed camino, puerto, alerta and recepcion, with no nulls.
 */
package com.daltaren.contenedores.data

data class Resumen(val camino: Int, val puerto: Int, val alerta: Int, val recepcion: Int)
