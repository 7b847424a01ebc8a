package com.daltaren.contenedores.data

/**
 * Unos datos guardados. [enVivo] indica si los datos venían en vivo y
 * [guardadoMs] cuándo se guardaron.
 */
data class Resultado<T>(val datos: T, val enVivo: Boolean, val guardadoMs: Long)
