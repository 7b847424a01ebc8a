package com.daltaren.contenedores.ui

/** Pantallas apiladas (capas) que se dibujan encima del contenedor. */
sealed interface Capa {
    /**
     * Equality is by value, so two layers for the same container are equal.
     */
    data class Detalle(val cntr: String) : Capa
    data class Foto(val cntr: String, val odooRef: String?) : Capa
    data object Ajustes : Capa
    data object Buscar : Capa
}
