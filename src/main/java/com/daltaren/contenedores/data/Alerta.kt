package com.daltaren.contenedores.data

/** Una alerta con tipo, severidad, etiqueta y un mensaje opcional. */
data class Alerta(
    val tipo: String,
    val severidad: String,     // "crit" = crítica
    val etiqueta: String,
    val mensaje: String? = null,
) {
    /**
     * Only an exact "crit" counts. Any other casing does not.
     */
    val critica get() = severidad == "crit"
}
