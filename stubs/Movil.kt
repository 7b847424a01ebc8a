// STAND-IN for the mobile API of https://contenedores-test.example (/api/m/...), not the real
// backend: a fake sign-in page (answers the contenedores://auth link for Stubs.cuentaLogin), and
// lists, detail, search and notices computed from the seed's containers and notices.
package stubs

import java.net.*
import java.time.*
import java.time.temporal.*
import java.util.UUID
import org.json.JSONObject

private val EN_PUERTO = setOf("Transferido", "Disponible", "Cita agendada", "En puerto", "Liberado")
private val RECIBIDO = setOf("Recepcionado", "Devuelto vacío")
/** Todo estado que la app puede pedir (pestañas, ESTADOS, hoja de filtros). */
internal val ESTADOS = listOf("camino", "puerto", "listos_recoger", "listos_precita", "en_recepcion",
    "recibidos", "recepcion", "alertas")

/** Sesión del token Bearer: 401 si falta o no existe, 403 {email} si la cuenta ya no tiene acceso. */
internal fun Stubs.autenticar(h: String?): SesionApp {
    val s = sesiones[bearer(h) ?: ""] ?: throw Corte(error(401, "error", "no_autenticado"))
    if (cuentas[s.email]?.permitido != true) throw Corte(json(JSONObject().put("error", "no_autorizado").put("email", s.email), 403))
    return s
}

internal fun Stubs.movil(m: String, ruta: String, q: Map<String, String>, cab: (String) -> String?, cuerpo: JSONObject): Resp {
    if (ruta == "login") {
        val c = cuentas[cuentaLogin]?.takeIf { it.permitido }
        return Resp(302, cabeceras = mapOf("Location" to "contenedores://auth?" + (if (c == null)
            "error=no_autorizado&email=" + URLEncoder.encode(cuentaLogin, "UTF-8")
        else "code=" + UUID.randomUUID().toString().also { codigos[it] = c.email })))
    }
    if (ruta == "token") {
        val email = codigos.remove(cuerpo.optString("code")) ?: return error(400, "error", "codigo_invalido")
        return json(JSONObject().put("token", sesion(email)).put("email", email).put("nombre", cuentas.getValue(email).nombre))
    }
    val s = autenticar(cab("Authorization"))
    val cntr = dec(ruta.substringAfter('/'))
    return when {
        ruta == "contenedores" -> json(listado(q["estado"] ?: "camino", q["almacen"], q["categoria"]))
        ruta.startsWith("c/") -> json(vista(buscarCntr(cntr), detalle = true))
        ruta == "buscar" -> {
            val t = q["q"].orEmpty().trim().lowercase()
            json(JSONObject().put("items", arr(if (t.isEmpty()) emptyList() else contenedores.map { vista(it) }.filter {
                (q["cerrados"] == "1" || it.optString("etapa") != "Cerrado") &&
                    listOf("cntr", "odoo_ref", "proveedor", "factura", "chofer", "matricula", "bl", "productos").any { k -> it.optString(k).lowercase().contains(t) }
            })))
        }
        ruta == "avisos" -> json(JSONObject().put("ultimo", ultimoAviso()).put("items", arr(avisos
            .filter { it.getLong("id") > (q["desde"]?.toLongOrNull() ?: 0L) }.sortedByDescending { it.getLong("id") }
            .take(q["limite"]?.toIntOrNull() ?: 150))))
        ruta.startsWith("constancia/") -> buscarCntr(cntr).optString("constancia").let {
            if (it.isEmpty()) error(404, "error", "sin_constancia") else Resp(200, png(it.removePrefix("#").toInt(16)), "image/png")
        }
        ruta == "salir" && m == "POST" -> { sesiones.remove(s.token); ok() }
        ruta == "fcm" && m == "POST" -> { s.fcm = cuerpo.getString("token"); ultimoFcm = s.fcm; ok() }
        else -> error(404, "error", "no_encontrado")
    }
}

private fun Stubs.buscarCntr(cntr: String) = contenedores.firstOrNull { it.getString("cntr").equals(cntr, true) }
    ?: throw Corte(error(404, "error", "no_encontrado"))

/** Si el item ya calculado entra en el estado. */
private fun en(it: JSONObject, estado: String): Boolean {
    val etapa = it.optString("etapa")
    return when (estado) {
        "camino" -> etapa == "En tránsito" || etapa == "Pedido"
        "puerto" -> etapa in EN_PUERTO
        "listos_recoger" -> etapa == "Disponible" || etapa == "Liberado"
        "listos_precita" -> etapa in EN_PUERTO && it.optBoolean("precita_lista") && it.optJSONObject("precita")?.optString("vigencia") != "pendiente"
        "en_recepcion" -> etapa == "En recepción"
        "recibidos" -> etapa in RECIBIDO && ldt(it.optString("recepcion"))?.isAfter(LocalDateTime.now().minusDays(30)) == true
        "recepcion" -> en(it, "en_recepcion") || en(it, "recibidos")
        else -> it.getJSONArray("alertas").length() > 0   // alertas
    }
}

internal fun Stubs.listado(estado: String, almacen: String?, categoria: String?): JSONObject {
    if (estado !in ESTADOS) throw Corte(error(400, "error", "estado_desconocido"))
    val abiertos = contenedores.filter { it.optString("etapa") != "Cerrado" }.map { vista(it) }
    val cat = categoria?.takeIf { it != "" && it != "todas" }
    val vistos = abiertos.filter {
        (almacen.isNullOrEmpty() || almacen == "todos" || it.optString("almacen") == almacen) &&
            (cat == null || (if (cat == "sin") it.isNull("categoria") else it.optString("categoria") == cat))
    }
    val n = ESTADOS.associateWith { e -> vistos.count { en(it, e) } }
    val (prog, lista) = vistos.filter { en(it, estado) }.partition { estado == "camino" && it.optString("etapa") == "Pedido" }
    return JSONObject().put("estado", estado).put("conteos", JSONObject(n))
        .put("resumen", JSONObject().put("camino", n["camino"]).put("puerto", n["puerto"]).put("alerta", n["alertas"]).put("recepcion", n["recepcion"]))
        .put("items", arr(lista)).put("programados", arr(prog))
        .put("almacenes", arr(abiertos.map { it.optString("almacen") }.distinct().sorted()))
        .put("categorias", arr(abiertos.map { it.optString("categoria").ifEmpty { "sin" } }.distinct().sorted()))
        .put("actualizado", iso(LocalDateTime.now()))
}

private fun alerta(tipo: String, sev: String, etiqueta: String, msg: String) =
    JSONObject().put("tipo", tipo).put("severidad", sev).put("etiqueta", etiqueta).put("mensaje", msg)

/** Item (o detalle) de un contenedor: lo guardado más lo calculado ahora. */
internal fun Stubs.vista(c: JSONObject, detalle: Boolean = false): JSONObject {
    val o = JSONObject("$c")
    fun f(k: String) = o.optString(k).ifEmpty { null }
    val ahora = LocalDateTime.now()
    val etapa = o.optString("etapa")
    choferes.optJSONObject(o.optString("chofer"))?.let { ch -> ch.keys().forEach { o.put(it, ch.get(it)) } }
    val alertas = objetos(c.optJSONArray("alertas")).toMutableList()
    val retraso = etapa == "En tránsito" && f("llegada") == null && ldt(f("llegada_prevista"))?.isBefore(ahora) == true
    o.put("retraso", retraso)
    if (retraso) alertas += alerta("retraso", "crit", "Retrasado", "Pasó la llegada prevista y no ha llegado")
    ldt(f("descarga"))?.takeIf { etapa in EN_PUERTO }?.let {
        val d = ChronoUnit.DAYS.between(it.toLocalDate(), LocalDate.now())
        o.put("dias_puerto", d)
        if (d >= 10) alertas += alerta("demora_puerto", "warn", "$d días en puerto", "Riesgo de sobrestadía")
    }
    ldt(f("disponible_desde"))?.let { o.put("dias_disponible", r2(ChronoUnit.MINUTES.between(it, ahora) / 1440.0)) }
    o.optJSONObject("precita")?.let { p ->
        val vig = if (p.optBoolean("recogida")) "recogida" else if (ldt(p.optString("fecha"))!!.toLocalDate() < LocalDate.now()) "vencida" else "pendiente"
        p.put("vigencia", vig); o.put("precita_vencida", vig == "vencida")
        if (vig == "vencida") alertas += alerta("precita_vencida", "crit", "Pre-cita vencida", "La pre-cita ${p.optString("referencia")} venció")
    }
    o.optJSONObject("conteo")?.let { k -> k.put("porcentaje", Math.round(k.getDouble("contadas") * 100 / k.getDouble("pedidas"))) }
    o.put("alertas", arr(alertas.map { JSONObject("$it").apply { remove("mensaje") } }))
    o.put("constancia", c.has("constancia"))
    if (!detalle) return o
    o.put("alertas_detalle", arr(alertas))
    val pasos = listOf("Salió de origen" to "salida", "Descargado en puerto" to "descarga", "Liberado" to "liberado",
        "Disponible" to "disponible_desde", "Llegó al almacén" to "llegada", "Recepcionado" to "recepcion")
    val previstas = mapOf("salida" to "salida_prevista", "descarga" to "eta", "llegada" to "llegada_prevista")
    return o.put("timeline", arr(pasos.mapNotNull { (et, k) ->
        JSONObject().put("etiqueta", et).put("fecha", f(k) ?: previstas[k]?.let { f(it) } ?: return@mapNotNull null).put("hecho", f(k) != null)
            .put("detalle", mapOf("descarga" to f("buque"), "llegada" to f("chofer"))[k])
    }))
}
