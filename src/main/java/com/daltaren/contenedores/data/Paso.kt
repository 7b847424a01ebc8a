/*
 * Holds a labelled step with a done flag, plus an optional date and detail, either of which may be
 * null.
 */
package com.daltaren.contenedores.data

data class Paso(val etiqueta: String, val fecha: String?, val hecho: Boolean, val detalle: String?)
