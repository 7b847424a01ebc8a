/*
 * Groups one Item with its container and shipping references, payment and fuel amounts, timeline
 * steps, alerts and an optional precita.
 */
package com.daltaren.contenedores.data

/**
 * Apart from item, timeline, alertas and constancia, every field may be null.
 */
data class Detalle(
    val item: Item,
    val ci: String?,
    val sello: String?,
    val referencia: String?,
    val bl: String?,
    val buque: String?,
    val pagoCup: Double?,
    val combustible: Double?,
    val timeline: List<Paso>,
    val alertas: List<Alerta>,
    val precita: Precita?,
    val constancia: Boolean,
)
