package com.daltaren.contenedores.ui

import androidx.compose.ui.graphics.Color

/** Colores de la interfaz para el tema claro u oscuro. */
data class Paleta(
    val oscuro: Boolean,
    val bg: Color,
    val panel: Color,
    val panel2: Color,
    val line: Color,
    val line2: Color,
    val fg: Color,
    val fg2: Color,
    val fg3: Color,
    val accent: Color,
    val navOn: Color,
    val ok: Color, val okSoft: Color,
    val warn: Color, val warnSoft: Color,
    val crit: Color, val critSoft: Color,
    val transito: Color,
    val puerto: Color,
    val liberado: Color,
    val recepcion: Color,
    val pedido: Color,
    val odoo: Color,
    val wa: Color,
)
