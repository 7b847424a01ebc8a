/*
 * Turns the server's JSON responses into the app's data classes. Small extension readers turn
 * missing, JSON-null, empty or non-numeric fields into null. The top-level parsers for the list,
 * detail, notices and search all hand each array element to parseItem, parseAlerta or parsePrecita
 * through mapObj. No state is shared between calls. Absent arrays become empty lists, but a few
 * keys are read with throwing getters, so a response without them raises JSONException.
 */
package com.daltaren.contenedores.data

import org.json.JSONArray
import org.json.JSONObject

// ---------------------------------------------------------------------------
// Modelos: parseo de las respuestas JSON a data classes.
// ---------------------------------------------------------------------------

// ===== Extensiones JSON =====================================================

/** Texto de la clave, o null si falta, es null o está vacío. */
fun JSONObject.s(k: String): String? =
    if (isNull(k)) null else optString(k).ifEmpty { null }

/** Número de la clave, o null si falta, es null o no es numérico. */
fun JSONObject.d(k: String): Double? =
    if (isNull(k) || !has(k)) null else optDouble(k).let { if (it.isNaN()) null else it }

/**
 * Truncates toward zero through d, so 2.9 becomes 2, and a missing key stays null instead of 0.
 */
fun JSONObject.i(k: String): Int? = d(k)?.toInt()

/**
 * A null array gives an empty list, so callers can pass optJSONArray results directly.
 * getJSONObject throws if any element is not an object, which aborts the whole parse.
 */
private fun <T> JSONArray?.mapObj(f: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    return (0 until length()).map { f(getJSONObject(it)) }
}

/**
 * A null array yields an empty list, and each element is read with getString.
 */
private fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { getString(it) }
}

// ===== Parseos ==============================================================

fun parseAlerta(o: JSONObject) = Alerta(
    tipo = o.s("tipo") ?: "",
    severidad = o.s("severidad") ?: "warn",
    etiqueta = o.s("etiqueta") ?: "",
    mensaje = o.s("mensaje"),
)

/**
 * Every field is optional, so an empty object produces a Precita whose fields are all null.
 */
fun parsePrecita(o: JSONObject) = Precita(
    referencia = o.s("referencia"),
    fecha = o.s("fecha"),
    ventana = o.s("ventana"),
    vigencia = o.s("vigencia"),
    transportista = o.s("transportista"),
    destino = o.s("destino"),
)

/**
 * cntr is the only key that must be present, because getString throws without it. A missing or
 * null etapa becomes an empty string.
 */
fun parseItem(o: JSONObject): Item {
    val cntr       = o.getString("cntr")
    val etapa      = o.s("etapa") ?: ""
    val categoria  = o.s("categoria")
    val odooRef    = o.s("odoo_ref")
    val almacen    = o.s("almacen")
    val proveedor  = o.s("proveedor")
    val factura    = o.s("factura")
    val productos  = o.optJSONArray("productos").mapObj { Producto(it.s("nombre") ?: "", it.d("cantidad"), it.s("unidad")) }
    val chofer     = o.s("chofer")
    val telefono   = o.s("telefono")
    val matricula = o.s("matricula")
    val transportista = o.s("transportista")
    val salida    = o.s("salida")
    val salidaPrevista = o.s("salida_prevista")
    val llegadaPrevista = o.s("llegada_prevista")
    val llegada    = o.s("llegada")
    val recepcion  = o.s("recepcion")
    val descarga   = o.s("descarga")
    val liberado   = o.s("liberado")
    val eta        = o.s("eta")
    // dias_puerto 4.7 is stored as 4 because i truncates.
    val diasPuerto = o.i("dias_puerto")
    // optBoolean returns false when the key is missing, so a missing retraso reads as no delay.
    val retraso    = o.optBoolean("retraso")
    val alertas    = o.optJSONArray("alertas").mapObj { parseAlerta(it) }
    val precita    = o.optJSONObject("precita")?.let { parsePrecita(it) }
    val flujo             = o.s("flujo")
    val disponibleDesde   = o.s("disponible_desde")
    val diasDisponible    = o.d("dias_disponible")
    val precitaLista      = o.optBoolean("precita_lista")
    val precitaVencida    = o.optBoolean("precita_vencida")
    // Conteo is created only when a "conteo" object is present, and any of its numbers can be
    // null.
    val conteo            = o.optJSONObject("conteo")?.let {
        Conteo(it.i("porcentaje"), it.d("contadas"), it.d("pedidas"), it.i("pallets"))
    }
    // Arguments are positional, so this order must match Item's parameters. salidaPrevista sits
    // after alertas, not beside salida.
    return Item(
        cntr, etapa, categoria, odooRef,
        almacen, proveedor, factura, productos,
        chofer, telefono, matricula, transportista,
        salida, llegadaPrevista, llegada,
        recepcion, descarga, liberado, eta, diasPuerto,
        retraso, alertas, salidaPrevista,
        precita, flujo, disponibleDesde, diasDisponible,
        precitaLista, precitaVencida, conteo,
    )
}

/**
 * The same object is parsed as an Item, so a detail response also needs "cntr". Its alerts come
 * from "alertas_detalle", separate from the item's "alertas".
 */
fun parseDetalle(o: JSONObject): Detalle = Detalle(
    item = parseItem(o),
    ci = o.s("ci"), sello = o.s("sello"), referencia = o.s("referencia"),
    bl = o.s("bl"), buque = o.s("buque"),
    pagoCup = o.d("pago_cup"), combustible = o.d("combustible"),
    timeline = o.optJSONArray("timeline").mapObj {
        // A missing hecho counts as false, so the step shows as not done.
        Paso(it.s("etiqueta") ?: "", it.s("fecha"), it.optBoolean("hecho"), it.s("detalle"))
    },
    alertas = o.optJSONArray("alertas_detalle").mapObj { parseAlerta(it) },
    precita = o.optJSONObject("precita")?.let { parsePrecita(it) },
    constancia = o.optBoolean("constancia"),
)

fun parseListado(o: JSONObject): Listado {
    // resumen is required, and getJSONObject throws without it. Its four counters default to 0.
    val r = o.getJSONObject("resumen")
    val c = o.optJSONObject("conteos")
    return Listado(
        estado = o.s("estado") ?: "camino",
        resumen = Resumen(r.optInt("camino"), r.optInt("puerto"), r.optInt("alerta"), r.optInt("recepcion")),
        conteos = c?.let { obj -> obj.keys().asSequence().associateWith { obj.optInt(it) } } ?: emptyMap(),
        items = o.optJSONArray("items").mapObj { parseItem(it) },
        programados = o.optJSONArray("programados").mapObj { parseItem(it) },
        almacenes = o.optJSONArray("almacenes").strings(),
        categorias = o.optJSONArray("categorias").strings(),
        actualizado = o.s("actualizado"),
    )
}

fun parseAvisos(o: JSONObject): List<Aviso> =
    o.optJSONArray("items").mapObj {
        // id is required. urgente is true only for exactly 1, and creado is read from
        // "created_at".
        Aviso(
            id = it.getLong("id"), cntr = it.s("cntr") ?: "", tipo = it.s("tipo") ?: "",
            titulo = it.s("titulo") ?: "", detalle = it.s("detalle"),
            urgente = it.optInt("urgente") == 1, creado = it.s("created_at") ?: "",
        )
    }

/**
 * An absent "items" array gives an empty result instead of an error.
 */
fun parseBuscar(o: JSONObject): List<Item> =
    o.optJSONArray("items").mapObj { parseItem(it) }
