/*
 * Holds Precita values as six text fields, every one of which may be null: referencia, fecha,
 * ventana, vigencia, transportista and destino.
 */
package com.daltaren.contenedores.data

data class Precita(
    val referencia: String?,
    val fecha: String?,
    val ventana: String?,
    val vigencia: String?,
    val transportista: String?,
    val destino: String?,
)
