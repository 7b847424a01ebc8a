package com.daltaren.contenedores.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Acceso al dominio Odoo a través del backend: detección LAN/remoto, llamadas con token,
 *  refresco transparente y caché local con fecha. */
class OdooApi(ctx: Context) {
    private val ctx = ctx.applicationContext
    val aj = Ajustes(ctx)
    val seguro = Seguro(ctx)
    private val cache = File(ctx.filesDir, "cache/odoo").apply { mkdirs() }

    val baseLocal: String
        get() = "http://" + aj.servidorLocal.trim().removePrefix("http://").removeSuffix("/")
    val baseRemota: String
        get() = "https://api.example/api/m/odoo"

    @Volatile
    var estado = EstadoConexion("remoto", true, null)
        private set

    val usuario: UsuarioOdoo?
        get() = seguro.odooUsuarioJson?.let { runCatching { parseUsuarioOdoo(JSONObject(it)) }.getOrNull() }

    val conSesion get() = seguro.odooToken != null || seguro.odooClave != null

    // ── Detección de conexión ──

    fun enWifi(): Boolean {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /** Prueba el backend de la LAN. Devuelve la latencia en ms o null si no responde. */
    fun probarLocal(): Long? {
        val t0 = System.currentTimeMillis()
        return try {
            val c = URL("$baseLocal/health").openConnection() as HttpURLConnection
            c.connectTimeout = 1200; c.readTimeout = 1500
            if (c.responseCode == 200) System.currentTimeMillis() - t0 else null
        } catch (e: Exception) { null }
    }

    private var ultimaPrueba = 0L
    private var ultimoLocalOk = false

    /** Decide LAN o remoto. En Wi-Fi el resultado de la prueba de la LAN se reutiliza 60 s si
     *  funcionó o 5 min si no, salvo que se fuerce la prueba. */
    @Synchronized
    fun resolver(forzarPrueba: Boolean = false): EstadoConexion {
        val modo = aj.modoConexion
        val e = when {
            modo == "local" -> EstadoConexion("local", false, null)
            modo == "remoto" -> EstadoConexion("remoto", false, null)
            !enWifi() -> EstadoConexion("remoto", true, null)
            else -> {
                val ahora = System.currentTimeMillis()
                val vigenciaMs = if (ultimoLocalOk) 60_000L else 300_000L
                var ping: Long? = null
                if (forzarPrueba || ahora - ultimaPrueba > vigenciaMs) {
                    ping = probarLocal()
                    ultimoLocalOk = ping != null
                    ultimaPrueba = System.currentTimeMillis()
                }
                EstadoConexion(if (ultimoLocalOk) "local" else "remoto", true, ping)
            }
        }
        estado = e
        return e
    }

    // ── Llamadas HTTP ──

    private fun abrir(ruta: String, metodo: String, cuerpo: String?, local: Boolean): HttpURLConnection {
        val c = URL((if (local) baseLocal else baseRemota) + ruta).openConnection() as HttpURLConnection
        c.requestMethod = metodo
        c.connectTimeout = if (local) 5000 else 12000
        c.readTimeout = 30000
        c.setRequestProperty("Accept", "application/json")
        val tok = seguro.odooToken
        if (local) {
            if (tok != null) c.setRequestProperty("Authorization", "Bearer $tok")
        } else {
            // En remoto `Authorization` lleva el token de la app y el de Odoo va en `X-Odoo-Authorization`.
            aj.token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (tok != null) c.setRequestProperty("X-Odoo-Authorization", "Bearer $tok")
        }
        if (cuerpo != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(cuerpo.toByteArray()) }
        }
        return c
    }

    /** Llamada JSON con token; renueva la sesión una vez si la API responde 401. */
    fun llamar(
        ruta: String,
        metodo: String = "GET",
        cuerpo: JSONObject? = null,
        renovar: Boolean = true,
    ): JSONObject {
        val local = resolver().local
        val c = abrir(ruta, metodo, cuerpo?.toString(), local)
        val code = c.responseCode
        val texto = (if (code in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader()?.readText().orEmpty()
        if (code == 401) {
            val error = runCatching { JSONObject(texto) }.getOrNull()?.optString("error")
            if (!local && error == "no_autenticado") throw NoAutenticado()
            if (renovar && renovarSesion()) return llamar(ruta, metodo, cuerpo, renovar = false)
            throw OdooSinSesion()
        }
        if (code == 403) {
            val det = runCatching { JSONObject(texto).optString("detail") }.getOrNull()
            throw OdooProhibido(det.orEmpty().ifEmpty { "Sin permiso en Odoo" })
        }
        if (code !in 200..299) {
            val det = runCatching { JSONObject(texto).optString("detail") }.getOrNull()
            throw ErrorApi(code, det.orEmpty().ifEmpty { "HTTP $code" })
        }
        return JSONObject(texto)
    }

    // ── Caché ──

    private fun archivoCache(nombre: String) = File(cache, nombre.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".json")

    private fun leerCache(nombre: String): Pair<JSONObject, Long>? {
        val f = archivoCache(nombre)
        if (!f.exists()) return null
        return runCatching { JSONObject(f.readText()) to f.lastModified() }.getOrNull()
    }

    private fun getConCache(ruta: String, nombre: String): Resultado<JSONObject> {
        val f = archivoCache(nombre)
        return try {
            val json = llamar(ruta)
            f.writeText(json.toString())
            Resultado(json, true, System.currentTimeMillis())
        } catch (e: IOException) {
            // Sin red (o error de socket): se sirve lo último guardado con su fecha.
            if (f.exists()) Resultado(JSONObject(f.readText()), false, f.lastModified()) else throw e
        }
    }

    // ── Sesión de Odoo ──

    /** Iniciar sesión: guarda el token y el usuario JSON. Con `recordar` guarda además las
     *  credenciales para renovar la sesión sola. */
    fun entrar(login: String, clave: String, recordar: Boolean = true): UsuarioOdoo {
        val r = llamar(
            "/api/auth/odoo/login", "POST",
            JSONObject().put("login", login.trim()).put("password", clave),
            renovar = false,
        )
        val user = parseUsuarioOdoo(r.getJSONObject("user"))
        seguro.odooToken = r.getString("access_token")
        seguro.odooTokenVenceMs = ahoraMs() + r.optLong("expires_in", 28800L) * 1000
        seguro.odooUsuarioJson = usuarioOdooAJson(user)
        if (recordar) {
            seguro.odooLogin = login.trim()
            seguro.odooClave = clave
        }
        return user
    }

    /** Renueva el token con las credenciales guardadas. Devuelve false si no se puede. */
    private fun renovarSesion(): Boolean {
        val l = seguro.odooLogin ?: return false
        val p = seguro.odooClave ?: return false
        return try { entrar(l, p, recordar = false); true } catch (_: Throwable) { false }
    }

    fun salirDeOdoo() {
        runCatching { llamar("/api/auth/odoo/logout", "POST", JSONObject(), renovar = false) }
        seguro.olvidarOdoo()
    }

    // ── Endpoints ──

    fun resumen(fecha: String) = getConCache("/api/pos/sales/daily-summary?date=$fecha", "resumen_$fecha")
        .let { Resultado(parseResumenVentas(it.datos), it.enVivo, it.guardadoMs) }

    fun paquetes(fecha: String) = getConCache("/api/cash-packages/daily-report?date=$fecha", "paquetes_$fecha")
        .let { Resultado(parsePaquetes(it.datos), it.enVivo, it.guardadoMs) }

    fun sesionesCerradasRecientes() =
        getConCache("/api/pos/sessions?state=closed&limit=100", "sesiones_cerradas")
            .let { Resultado(parseSesiones(it.datos), it.enVivo, it.guardadoMs) }

    fun sesionesAbiertas() = getConCache("/api/pos/sessions/open/list", "sesiones_abiertas")
        .let { Resultado(parseSesiones(it.datos), it.enVivo, it.guardadoMs) }

    fun dia(fecha: String) = getConCache("/api/pos/sales/day?date=$fecha", "dia_$fecha")
        .let { Resultado(parseDiaVentas(it.datos), it.enVivo, it.guardadoMs) }

    /** Solo la versión guardada del día, si ya se descargó antes; null si no hay. */
    fun diaGuardado(fecha: String): Resultado<DiaVentas>? {
        val (json, ms) = leerCache("dia_$fecha") ?: return null
        return runCatching { Resultado(parseDiaVentas(json), false, ms) }.getOrNull()
    }
}
