/*
 * Immutable listing result bundling a Resumen, per-key counts, the Item lists, and almacenes and
 * categorias strings.
 */
package com.daltaren.contenedores.data

/**
 * Only programados has a default, an empty list, so callers may omit it.
 */
data class Listado(
    val estado: String,
    val resumen: Resumen,
    val conteos: Map<String, Int>,
    val items: List<Item>,
    val programados: List<Item> = emptyList(),
    val almacenes: List<String>,
    val categorias: List<String>,
    val actualizado: String?,
)
