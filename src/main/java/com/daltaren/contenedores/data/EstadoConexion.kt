/*
 * Describes the connection mode, whether it is automatic, and the latency in milliseconds, which
 * may be null.
 */
package com.daltaren.contenedores.data

data class EstadoConexion(
    val modo: String,
    val automatico: Boolean,
    val latenciaMs: Long?,
) {
    /**
     * True only when modo equals "local" exactly, since the comparison is case-sensitive.
     */
    val local get() = modo == "local"
}
