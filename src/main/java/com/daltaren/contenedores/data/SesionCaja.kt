/*
 * A cash-register session with its times, balances, payment total and order count; any state other
 * than "closed" counts as open.
 */
package com.daltaren.contenedores.data

import java.time.LocalDateTime

data class SesionCaja(
    val id: Int,
    val nombre: String,
    val estado: String,
    val inicio: LocalDateTime?,
    val fin: LocalDateTime?,
    val usuario: String?,
    val caja: String,
    val saldoInicial: Double?,
    val saldoFinal: Double?,
    val totalPagos: Double,
    val ordenes: Int
) {
    val abierta get() = estado != "closed"
}
