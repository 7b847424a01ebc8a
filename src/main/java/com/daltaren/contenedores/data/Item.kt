/*
 * Immutable record for one container, keyed by the required cntr and etapa strings, carrying its
 * Producto and Alerta lists, optional Precita and Conteo, and mostly nullable text fields; as a
 * data class it gets value equality and copy().
 */
package com.daltaren.contenedores.data

/**
 * The first 22 parameters have no default, so every caller must supply them; the last eight
 * default to null or false and may be omitted.
 */
data class Item(
    val cntr: String,
    val etapa: String,
    val categoria: String?,
    val odooRef: String?,
    val almacen: String?,
    val proveedor: String?,
    val factura: String?,
    val productos: List<Producto>,
    val chofer: String?,
    val telefono: String?,
    val matricula: String?,
    val transportista: String?,
    val salida: String?,
    val llegadaPrevista: String?,
    val llegada: String?,
    val recepcion: String?,
    val descarga: String?,
    val liberado: String?,
    val eta: String?,
    val diasPuerto: Int?,
    val retraso: Boolean,
    val alertas: List<Alerta>,
    val salidaPrevista: String? = null,
    val precita: Precita? = null,
    val flujo: String? = null,
    val disponibleDesde: String? = null,
    val diasDisponible: Double? = null,
    val precitaLista: Boolean = false,
    val precitaVencida: Boolean = false,
    val conteo: Conteo? = null,
)
