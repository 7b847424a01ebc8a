package com.daltaren.contenedores.ui

/** Versión nueva publicada. */
data class NuevaVersion(
    val code: Int,
    val nombre: String,
    val url: String,
    val notas: String?
)
