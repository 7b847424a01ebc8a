package com.daltaren.contenedores.data

/** Un movimiento de caja: nombre e importe. */
data class MovimientoCaja(val nombre: String, val importe: Double)
