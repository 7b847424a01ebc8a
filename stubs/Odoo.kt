// STAND-IN for the Odoo sales service (local http://host:port/api/..., and remote behind
// /api/m/odoo on api.example), not the real Odoo: login with the seed's users and roles, expiring
// tokens, and day summaries, sessions and cash packages COMPUTED from the seed's orders, sessions,
// cash movements and packages.
package stubs

import java.time.*
import java.time.format.*
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private val ROLES = listOf("admin", "root", "supervisor_almacen", "cajero")
private val VENTAS = setOf("admin", "root", "supervisor_almacen")

internal class Odoo(d: JSONObject) {
    class Usuario(val uid: Int, val login: String, val clave: String, val nombre: String, val roles: Set<String>)
    class Sesion(val id: Int, val caja: Int, val uid: Int, val inicio: LocalDateTime, val fin: LocalDateTime?, val saldo: Double)
    class Linea(val orden: Orden, val prod: Int, val cant: Double, val precio: Double) { val imp get() = cant * precio }
    class Orden(val sesion: Int, val fecha: LocalDateTime, val empleado: String, val metodo: Int, l: JSONArray) {
        val lineas = filas(l).map { Linea(this, it.getInt(0), it.getDouble(1), it.getDouble(2)) }
        val total get() = lineas.sumOf { it.imp }
    }

    @Volatile var diaDisponible = d.getBoolean("dia_disponible")
    @Volatile var vida = d.getLong("vida_token")
    private val tokens = HashMap<String, Pair<Usuario, Long>>()
    private val usuarios = objetos(d.getJSONArray("usuarios")).map {
        Usuario(it.getInt("uid"), it.getString("login"), it.getString("clave"), it.getString("nombre"), it.getJSONArray("roles").let { r -> (0 until r.length()).map(r::getString).toSet() })
    }
    private val cajas = d.getJSONObject("cajas")
    private val categorias = d.getJSONObject("categorias")
    private val productos = d.getJSONObject("productos")   // id → [código, nombre, categoría]
    private val metodos = d.getJSONObject("metodos")       // id → [nombre, tipo?]
    private val sesiones = objetos(d.getJSONArray("sesiones")).map {
        Sesion(it.getInt("id"), it.getInt("caja"), it.getInt("uid"), ldt(it.getString("inicio"))!!, ldt(it.optString("fin")), it.getDouble("saldo"))
    }
    private val ordenes = filas(d.getJSONArray("ordenes")).map { Orden(it.getInt(0), ldt(it.getString(1))!!, it.getString(2), it.getInt(3), it.getJSONArray(4)) }
    private val movimientos = filas(d.getJSONArray("movimientos"))   // [sesión, fecha, nombre, importe]
    private val paquetes = filas(d.getJSONArray("paquetes"))         // [uid, fecha, total]

    @Synchronized fun caducar() = tokens.replaceAll { _, v -> v.first to 0L }

    /** [ruta] ya sin el prefijo remoto. */
    @Synchronized fun atender(m: String, ruta: String, q: Map<String, String>, token: String?, cuerpo: JSONObject): Resp {
        if (ruta == "/health") return json(JSONObject().put("status", "ok"))
        if (ruta == "/api/auth/odoo/login" && m == "POST") {
            val u = usuarios.firstOrNull { it.login == cuerpo.optString("login") && it.clave == cuerpo.optString("password") }
                ?: return error(401, "detail", "Usuario o contraseña incorrectos")
            val t = "odoo-" + UUID.randomUUID()
            tokens[t] = u to System.currentTimeMillis() + vida * 1000
            return json(JSONObject().put("access_token", t).put("expires_in", vida).put("user", JSONObject()
                .put("uid", u.uid).put("login", u.login).put("full_name", u.nombre)
                .put("roles", JSONObject(ROLES.associateWith { it in u.roles }))))
        }
        val (u, vence) = tokens[token ?: ""] ?: return error(401, "detail", "Falta el token de Odoo o no vale")
        if (vence <= System.currentTimeMillis()) return error(401, "detail", "Token de Odoo caducado")
        if (ruta == "/api/auth/odoo/logout") { tokens.remove(token); return ok() }
        if (u.roles.none { it in VENTAS }) return error(403, "detail", "El usuario ${u.login} no tiene permiso para ver las ventas")
        val dia = runCatching { LocalDate.parse(q["date"] ?: "${LocalDate.now()}") }.getOrNull() ?: return error(422, "detail", "Fecha no válida")
        return when (ruta) {
            "/api/pos/sales/day" -> if (!diaDisponible) error(404, "detail", "Not Found") else json(JSONObject()
                .put("date", "$dia").put("summary", resumen(dia)).put("cash_packages", paquetes(dia))
                .put("sessions_closed", lista { it.fin?.toLocalDate() == dia }).put("sessions_open", lista { it.fin == null }))
            "/api/pos/sales/daily-summary" -> json(resumen(dia))
            "/api/cash-packages/daily-report" -> json(paquetes(dia))
            "/api/pos/sessions", "/api/pos/sessions/open/list" -> {
                val estado = if (ruta.endsWith("/list")) "opened" else q["state"]
                val l = lista(q["limit"]?.toIntOrNull() ?: 100) { estado == null || estadoDe(it) == estado }
                json(JSONObject().put("count", l.length()).put("sessions", l))
            }
            else -> error(404, "detail", "Not Found")
        }
    }

    private fun lista(n: Int = 100, f: (Sesion) -> Boolean) = arr(sesiones.filter(f).sortedByDescending { it.fin ?: it.inicio }.take(n).map { sesion(it) })
    private fun estadoDe(s: Sesion) = if (s.fin == null) "opened" else "closed"
    private fun utc(t: LocalDateTime) = t.atZone(zona).withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    private fun nombre(uid: Int) = usuarios.first { it.uid == uid }.nombre
    private fun JSONArray.dia() = ldt(getString(1))!!.toLocalDate()
    private fun m2o(id: Int, n: String) = JSONArray().put(id).put(n)

    private fun sesion(s: Sesion): JSONObject {
        val os = ordenes.filter { it.sesion == s.id }
        val efectivo = os.filter { metodos.getJSONArray("${it.metodo}").optString(1) == "cash" }.sumOf { it.total } +
            movimientos.filter { it.getInt(0) == s.id }.sumOf { it.getDouble(3) }
        return JSONObject().put("id", s.id).put("name", "POS/%05d".format(s.id)).put("state", estadoDe(s))
            .put("start_at", utc(s.inicio)).put("stop_at", s.fin?.let { utc(it) } ?: false)
            .put("user_id", m2o(s.uid, nombre(s.uid))).put("config_id", m2o(s.caja, cajas.getString("${s.caja}")))
            .put("cash_register_balance_start", s.saldo).put("cash_register_balance_end_real", if (s.fin == null) 0.0 else r2(s.saldo + efectivo))
            .put("total_payments_amount", r2(os.sumOf { it.total })).put("order_count", os.size)
    }

    private fun resumen(dia: LocalDate): JSONObject {
        val os = ordenes.filter { it.fecha.toLocalDate() == dia }
        val total = os.sumOf { it.total }
        fun <K> List<Linea>.por(k: (Linea) -> K, f: (K, List<Linea>) -> JSONObject) =
            arr(groupBy(k).map { (a, b) -> f(a, b) }.sortedByDescending { it.optDouble("total_amount", 0.0) })
        val cats = os.flatMap { it.lineas }.por({ productos.getJSONArray("${it.prod}").getInt(2) }) { cat, lc ->
            JSONObject().put("category_id", cat).put("category_name", categorias.getString("$cat")).put("total_amount", r2(lc.sumOf { it.imp }))
                .put("products", lc.por({ it.prod }) { p, lp ->
                    val info = productos.getJSONArray("$p")
                    JSONObject().put("product_id", p).put("product_code", info.getString(0)).put("product_name", info.getString(1))
                        .put("total_quantity", lp.sumOf { it.cant }).put("total_amount", r2(lp.sumOf { it.imp }))
                        .put("prices", lp.por({ it.precio }) { pr, lpr ->
                            JSONObject().put("price", pr).put("quantity", lpr.sumOf { it.cant }).put("subtotal", r2(lpr.sumOf { it.imp }))
                                .put("employees", lpr.por({ it.orden.empleado }) { e, le ->
                                    JSONObject().put("employee_name", e).put("quantity_sold", le.sumOf { it.cant }) })
                        })
                })
        }
        val pagos = os.groupBy { it.metodo }.map { (mid, lo) ->
            val mt = metodos.getJSONArray("$mid"); val imp = lo.sumOf { it.total }
            JSONObject().put("payment_method", mt.getString(0)).put("payment_type", mt.optString(1).ifEmpty { null })
                .put("amount", r2(imp)).put("percentage", r2(imp * 100 / total)).put("order_count", lo.size)
        }.sortedByDescending { it.getDouble("amount") }
        return JSONObject().put("date", "$dia").put("total_orders", os.size).put("total_amount", r2(total))
            .put("categories", cats).put("payment_methods", arr(pagos))
            .put("cash_movements", arr(movimientos.filter { it.dia() == dia }.map { JSONObject().put("name", it.getString(2)).put("amount", it.getDouble(3)) }))
    }

    private fun paquetes(dia: LocalDate): JSONObject {
        val ps = paquetes.mapIndexed { i, p -> i + 1 to p }.filter { it.second.dia() == dia }
        return JSONObject().put("date", "$dia").put("total_packages", ps.size).put("grand_total", r2(ps.sumOf { it.second.getDouble(2) }))
            .put("users", arr(ps.groupBy { it.second.getInt(0) }.map { (uid, lp) ->
                JSONObject().put("user_id", uid).put("user_name", nombre(uid)).put("package_count", lp.size).put("packages", arr(lp.map { (id, p) ->
                    JSONObject().put("id", id).put("name", "PAQ/%04d".format(id)).put("total", p.getDouble(2)).put("create_date", utc(ldt(p.getString(1))!!))
                }))
            }))
    }
}

private fun filas(a: JSONArray) = (0 until a.length()).map { a.getJSONArray(it) }
