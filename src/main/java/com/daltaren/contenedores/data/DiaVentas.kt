/*
 * Gathers one day's sales summary, optional paquetes, and the closed and open SesionCaja lists.
 */
package com.daltaren.contenedores.data

data class DiaVentas(
    val resumen: ResumenVentas,
    val paquetes: PaquetesDia?,
    val cerradas: List<SesionCaja>,
    val abiertas: List<SesionCaja>,
)
