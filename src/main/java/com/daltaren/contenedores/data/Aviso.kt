package com.daltaren.contenedores.data

/** Aviso con el código del contenedor al que pertenece. */
data class Aviso(val id: Long, val cntr: String, val tipo: String, val titulo: String,
                 val detalle: String?, val urgente: Boolean, val creado: String)
