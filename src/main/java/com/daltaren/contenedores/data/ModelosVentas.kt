/*
 * Turns JSON responses from the sales backend into model objects: a daily sales summary nested as
 * categories, products, prices and employees, plus cash sessions, per-user package totals and a
 * user with role flags. Every nested array goes through `lista`, so a missing array becomes an
 * empty list, and absent numbers default to zero through optInt and optDouble. Session timestamps
 * pass through utcALocal, which converts to the system time zone read once into `zona` when the
 * file loads. parseDiaVentas builds on the other parsers: it needs a "summary" object, because
 * getJSONObject throws when it is absent, while packages and both session lists are optional.
 * usuarioOdooAJson writes a user back under the keys that parseUsuarioOdoo reads.
 */
package com.daltaren.contenedores.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

// --- Mapeo del resumen diario de ventas, sesiones de caja y usuarios ---

private val zona: ZoneId = ZoneId.systemDefault()

/**
 * Maps each element of a nullable array through f, and a null array gives an empty list. Each
 * element must be a JSON object, because getJSONObject throws on any other element and aborts the
 * whole parse.
 */
private fun <T> JSONArray?.lista(f: (JSONObject) -> T): List<T> =
    if (this == null) emptyList() else (0 until length()).map { f(getJSONObject(it)) }

/** Convierte un JSONObject del resumen POS a [ResumenVentas]. */
fun parseResumenVentas(o: JSONObject): ResumenVentas = ResumenVentas(
    fecha = o.s("date") ?: "",
    ordenes = o.optInt("total_orders"),
    importe = o.optDouble("total_amount", 0.0),
    categorias = o.optJSONArray("categories").lista { c ->
        CategoriaVenta(
            id = c.optInt("category_id"),
            nombre = c.s("category_name") ?: "Sin categoría",
            importe = c.optDouble("total_amount", 0.0),
            productos = c.optJSONArray("products").lista { p ->
                ProductoVenta(
                    id = p.optInt("product_id"),
                    codigo = p.s("product_code"),
                    nombre = p.s("product_name") ?: "",
                    cantidad = p.optDouble("total_quantity", 0.0),
                    importe = p.optDouble("total_amount", 0.0),
                    precios = p.optJSONArray("prices").lista { pr ->
                        PrecioVenta(
                            precio = pr.optDouble("price", 0.0),
                            cantidad = pr.optDouble("quantity", 0.0),
                            subtotal = pr.optDouble("subtotal", 0.0),
                            empleados = pr.optJSONArray("employees").lista { e ->
                                EmpleadoVenta(
                                    nombre = e.s("employee_name") ?: "",
                                    cantidad = e.optDouble("quantity_sold", 0.0),
                                )
                            },
                        )
                    },
                )
            },
        )
    },
    pagos = o.optJSONArray("payment_methods").lista { m ->
        MetodoPago(
            nombre = m.s("payment_method") ?: "",
            tipo = m.s("payment_type"),
            importe = m.optDouble("amount", 0.0),
            porcentaje = m.optDouble("percentage", 0.0),
            ordenes = m.optInt("order_count"),
        )
    },
    movimientos = o.optJSONArray("cash_movements").lista { m ->
        MovimientoCaja(nombre = m.s("name") ?: "", importe = m.optDouble("amount", 0.0))
    },
)

/** Hora UTC ("yyyy-MM-dd HH:mm:ss") → hora local del dispositivo; null si falta o no se puede leer. */
fun utcALocal(s: String?): LocalDateTime? {
    // Null, empty or whitespace-only input gives null before any parsing is tried.
    if (s.isNullOrBlank()) return null
    // runCatching turns any parse or conversion exception into null instead of letting it reach
    // the caller.
    return runCatching {
        // Every space becomes 'T', and take(19) keeps exactly "yyyy-MM-ddTHH:mm:ss", dropping
        // fractional seconds or a zone suffix. For example, 14:30:00 read as UTC becomes 16:30:00
        // on a device in UTC+2.
        LocalDateTime.parse(s.trim().replace(' ', 'T').take(19), DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .atOffset(ZoneOffset.UTC)
            .atZoneSameInstant(zona)
            .toLocalDateTime()
    }.getOrNull()
}

/** Nombre de un campo many2one de Odoo, que viene como `[id, "Nombre"]`, un objeto con `name` o un valor simple. */
private fun JSONObject.m2oNombre(k: String): String? {
    // opt gives null for an absent key, so the field has no name.
    val v = opt(k) ?: return null
    // For the array form, index 1 holds the name, so [7, "Main"] gives "Main" and [7] gives null.
    // Scalars that print as "false" or "null", or that are blank, also give null.
    return when (v) {
        is JSONArray -> if (v.length() > 1) v.optString(1) else null
        is JSONObject -> v.s("name")
        else -> v.toString().let { if (it.isBlank() || it == "null" || it == "false") null else it }
    }
}

/** Convierte una sesión de caja a [SesionCaja]. */
fun parseSesion(o: JSONObject): SesionCaja = SesionCaja(
    id = o.optInt("id"),
    nombre = o.s("name") ?: "",
    estado = o.s("state") ?: "",
    inicio = utcALocal(o.s("start_at")),
    fin = utcALocal(o.s("stop_at")),
    usuario = o.m2oNombre("user_id"),
    caja = Ventas.nombreCaja(o.m2oNombre("config_id") ?: "Caja"),
    saldoInicial = o.d("cash_register_balance_start"),
    saldoFinal = o.d("cash_register_balance_end_real"),
    totalPagos = o.optDouble("total_payments_amount", 0.0),
    ordenes = o.optInt("order_count"),
)

/**
 * Reads the "sessions" array, and a missing array gives an empty list.
 */
fun parseSesiones(o: JSONObject): List<SesionCaja> =
    o.optJSONArray("sessions").lista { parseSesion(it) }

/** Convierte el resumen de paquetes a [PaquetesDia]. */
fun parsePaquetes(o: JSONObject): PaquetesDia = PaquetesDia(
    fecha = o.s("date") ?: "",
    paquetes = o.optInt("total_packages"),
    total = o.optDouble("grand_total", 0.0),
    usuarios = o.optJSONArray("users").lista { u ->
        val packages = u.optJSONArray("packages")
        // The count is the length of the user's "packages" array, or 0 when it is absent. The
        // total sums each package's "total", so totals of 10.0 and 5.5 give 2 packages and 15.5.
        PaquetesUsuario(
            nombre = u.s("user_name") ?: "",
            paquetes = packages?.length() ?: 0,
            total = packages.lista { it.optDouble("total", 0.0) }.sum(),
        )
    },
)

/** Convierte la respuesta de ventas de un día a [DiaVentas]. */
fun parseDiaVentas(o: JSONObject): DiaVentas = DiaVentas(
    resumen = parseResumenVentas(o.getJSONObject("summary")),
    paquetes = o.optJSONObject("cash_packages")?.let { parsePaquetes(it) },
    cerradas = o.optJSONArray("sessions_closed").lista { parseSesion(it) },
    abiertas = o.optJSONArray("sessions_open").lista { parseSesion(it) },
)

/** JSONObject con los datos y roles del usuario → [UsuarioOdoo]. */
fun parseUsuarioOdoo(o: JSONObject): UsuarioOdoo {
    // Roles are optional. Each key maps to optBoolean, so a value that cannot be read as a boolean
    // becomes false.
    val r = o.optJSONObject("roles")
    val roles = r?.let { roleObj ->
        roleObj.keys().asSequence().associateWith { roleObj.optBoolean(it) }
    } ?: emptyMap()
    // The display name falls back to the login, then to an empty string.
    return UsuarioOdoo(
        uid = o.optInt("uid"),
        login = o.s("login") ?: "",
        nombre = o.s("full_name") ?: o.s("login") ?: "",
        roles = roles,
    )
}

/**
 * Uses the same keys that parseUsuarioOdoo reads, so the string parsed back as a JSONObject yields
 * an equal user.
 */
fun usuarioOdooAJson(u: UsuarioOdoo): String {
    val roles = JSONObject().apply {
        u.roles.forEach { (k, v) -> put(k, v) }
    }
    return JSONObject()
        .put("uid", u.uid)
        .put("login", u.login)
        .put("full_name", u.nombre)
        .put("roles", roles)
        .toString()
}

/**
 * Current system clock time in milliseconds since the epoch.
 */
fun ahoraMs(): Long = Instant.now().toEpochMilli()
