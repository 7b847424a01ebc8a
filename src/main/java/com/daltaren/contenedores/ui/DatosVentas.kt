package com.daltaren.contenedores.ui

import com.daltaren.contenedores.data.PaquetesDia
import com.daltaren.contenedores.data.ResumenVentas
import com.daltaren.contenedores.data.SesionCaja
import java.time.LocalDate

/** Datos cargados para pintar el día: resumen + sesiones en directo. */
data class DatosVentas(
    val fecha: LocalDate,
    val resumen: ResumenVentas,
    val paquetes: PaquetesDia?,
    val cajas: List<SesionCaja>,
    val abiertasDeOtroDia: List<SesionCaja>,
    val enVivo: Boolean,
    val guardadoMs: Long
)
