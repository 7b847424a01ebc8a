// STAND-IN, not the real thing: one local HTTP server (127.0.0.1, ephemeral port) playing the app's
// outside services for tests and runs: the mobile API (Movil.kt), the published-version file and
// its APK, and the Odoo service, local and remote (Odoo.kt). Answers are computed from
// stubs/datos.json plus what the app posts. Rutas.kt sends https://*.example here.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.*
import java.time.*
import java.time.format.*
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class Cuenta(val email: String, val nombre: String, @Volatile var permitido: Boolean)
class SesionApp(val token: String, val email: String) { @Volatile var fcm: String? = null }

class Stubs private constructor(d: JSONObject) {
    private val pool = Executors.newCachedThreadPool { Thread(it, "stubs").apply { isDaemon = true } }
    private val srv = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val puerto: Int get() = srv.address.port
    /** Para Ajustes.servidorLocal (Odoo local). */
    val direccion get() = "127.0.0.1:$puerto"

    // ── Ajustes que un test puede cambiar ──
    /** Internet caído: API móvil, Odoo remoto y versión cortan la conexión sin responder. */
    @Volatile var sinRed = false
    /** Odoo local caído (/health, /api/...). */
    @Volatile var sinLocal = false
    /** Peticiones cuya URL contiene alguno de estos textos: esperan sin respuesta mientras sigan aquí. */
    val retenidas: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** Cuenta de Google con la que "entra" la página de login. */
    @Volatile var cuentaLogin: String = d.getString("cuenta_login")
    val cuentas = LinkedHashMap<String, Cuenta>()
    @Volatile var versionPublicada = true
    private val v = d.getJSONObject("version")
    @Volatile var versionCode = v.getInt("versionCode")
    @Volatile var versionName: String = v.getString("versionName")
    @Volatile var notas: String? = v.optString("notas")
    @Volatile var tamanoApk = v.getInt("bytes")
    internal val odoo = Odoo(d.getJSONObject("odoo"))
    /** false = Odoo antiguo: /api/pos/sales/day responde 404. */
    var diaDisponible by odoo::diaDisponible
    /** Vida en segundos de los tokens de Odoo nuevos. */
    var vidaTokenOdoo by odoo::vida

    internal val sesiones = HashMap<String, SesionApp>()
    internal val codigos = HashMap<String, String>()
    internal val avisos = ArrayList(objetos(d.getJSONArray("avisos")))
    internal val contenedores = objetos(d.getJSONArray("contenedores"))
    internal val choferes: JSONObject = d.getJSONObject("choferes")

    init {
        for (c in objetos(d.getJSONArray("cuentas"))) cuentas[c.getString("email")] = Cuenta(c.getString("email"), c.getString("nombre"), c.getBoolean("permitido"))
        srv.executor = pool
        srv.createContext("/") { atender(it) }
        srv.start()
    }

    fun parar() {
        srv.stop(0); pool.shutdownNow()
        if (System.getProperty("stubs.puerto") == "$puerto") System.clearProperty("stubs.puerto")
    }

    /** Token de sesión de la app válido para [email] (tests que empiezan con sesión). */
    @Synchronized fun sesion(email: String = cuentaLogin) = UUID.randomUUID().toString().also { sesiones[it] = SesionApp(it, email) }

    /** Último token FCM enviado con esa sesión de la app (sin argumento: con cualquiera). */
    @Synchronized fun fcm(token: String? = null) = if (token == null) ultimoFcm else sesiones[token]?.fcm
    internal var ultimoFcm: String? = null

    /** Publica un aviso nuevo; devuelve su id. */
    @Synchronized fun agregarAviso(cntr: String, tipo: String, titulo: String, detalle: String? = null, urgente: Boolean = false): Long {
        val id = ultimoAviso() + 1
        avisos += JSONObject().put("id", id).put("cntr", cntr).put("tipo", tipo).put("titulo", titulo)
            .put("detalle", detalle).put("urgente", if (urgente) 1 else 0).put("created_at", iso(LocalDateTime.now()))
        return id
    }
    internal fun ultimoAviso() = avisos.maxOfOrNull { it.getLong("id") } ?: 0L

    /** Caduca ya todos los tokens de Odoo emitidos. */
    fun caducarOdoo() = odoo.caducar()

    private fun atender(ex: HttpExchange) {
        val ruta = ex.requestURI.rawPath
        while (retenidas.any { it in "${ex.requestURI}" }) Thread.sleep(10)
        if (if (ruta.startsWith("/api/m/") || ruta.startsWith("/contenedores/")) sinRed else sinLocal) return ex.close()
        val r = try {
            val q = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
                .associate { val kv = it.split("=", limit = 2); dec(kv[0]) to dec(kv.getOrElse(1) { "" }) }
            val cuerpo = runCatching { JSONObject(String(ex.requestBody.readBytes())) }.getOrDefault(JSONObject())
            synchronized(this) { rutear(ex.requestMethod, ruta, q, { ex.requestHeaders.getFirst(it) }, cuerpo) }
        } catch (c: Corte) { c.r } catch (e: Exception) { json(JSONObject().put("error", "$e"), 500) }
        r.cabeceras.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (r.cuerpo.isNotEmpty()) ex.responseHeaders.add("Content-Type", r.tipo)
        ex.sendResponseHeaders(r.codigo, if (r.cuerpo.isEmpty()) -1 else r.cuerpo.size.toLong())
        ex.responseBody.use { it.write(r.cuerpo) }
    }

    private fun rutear(m: String, ruta: String, q: Map<String, String>, cab: (String) -> String?, cuerpo: JSONObject) = when {
        ruta.startsWith("/api/m/odoo/") -> {
            autenticar(cab("Authorization"))
            odoo.atender(m, ruta.removePrefix("/api/m/odoo"), q, bearer(cab("X-Odoo-Authorization")), cuerpo)
        }
        ruta.startsWith("/api/m/") -> movil(m, ruta.removePrefix("/api/m/"), q, cab, cuerpo)
        ruta.startsWith("/contenedores/") -> version(ruta.removePrefix("/contenedores/"))
        ruta.startsWith("/api/") || ruta == "/health" -> odoo.atender(m, ruta, q, bearer(cab("Authorization")), cuerpo)
        else -> error(404, "error", "no_encontrado")
    }

    /** version.json / version-prueba.json y el APK que nombran. */
    private fun version(archivo: String) = when {
        !versionPublicada -> error(404, "error", "sin_version")
        archivo == "version.json" || archivo == "version-prueba.json" -> json(JSONObject()
            .put("versionCode", versionCode).put("versionName", versionName).put("notas", notas)
            .put("url", "https://apk.example/contenedores/contenedores-$versionName.apk"))
        archivo == "contenedores-$versionName.apk" -> Resp(200, ByteArray(tamanoApk) { it.toByte() }, "application/vnd.android.package-archive")
        else -> error(404, "error", "no_encontrado")
    }

    companion object {
        /** Carga el seed (stubs/datos.json o -Dstubs.datos), arranca, fija stubs.puerto y enruta *.example aquí. */
        fun arrancar(archivo: String = System.getProperty("stubs.datos") ?: "stubs/datos.json"): Stubs {
            val s = Stubs(fechas(JSONObject(File(archivo).readText())) as JSONObject)
            System.setProperty("stubs.puerto", "${s.puerto}")
            Rutas.instalar()
            return s
        }
    }
}

internal class Resp(val codigo: Int, val cuerpo: ByteArray = ByteArray(0), val tipo: String = "application/json; charset=utf-8",
                    val cabeceras: Map<String, String> = emptyMap())
internal class Corte(val r: Resp) : Exception()

internal fun json(o: Any, codigo: Int = 200) = Resp(codigo, "$o".toByteArray())
internal fun error(codigo: Int, clave: String, msg: String) = json(JSONObject().put(clave, msg), codigo)
internal fun ok() = json(JSONObject().put("ok", true))
internal fun dec(s: String): String = URLDecoder.decode(s, "UTF-8")
internal fun bearer(h: String?) = h?.removePrefix("Bearer")?.trim()?.ifEmpty { null }
internal fun objetos(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
internal fun arr(l: Iterable<Any?>) = JSONArray().apply { l.forEach { put(it) } }
internal fun r2(x: Double) = Math.round(x * 100) / 100.0

internal val zona: ZoneId get() = ZoneId.systemDefault()
internal fun iso(t: LocalDateTime): String = t.withNano(0).atZone(zona).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
/** Fecha ISO ("2025-01-10", o con hora y zona) → hora local. */
internal fun ldt(s: String?): LocalDateTime? = when {
    s.isNullOrBlank() -> null
    s.length == 10 -> LocalDate.parse(s).atStartOfDay()
    else -> OffsetDateTime.parse(s).atZoneSameInstant(zona).toLocalDateTime()
}

private val RELATIVA = Regex("""^([+-]\d+)([dh])(?: (\d\d):(\d\d))?$""")
/** Fechas relativas del seed → reales: "-2d" día, "+0d 09:15" día y hora local, "-5h" horas desde ahora. */
private fun fechas(x: Any?): Any? = when (x) {
    is JSONObject -> x.apply { keys().asSequence().toList().forEach { put(it, fechas(get(it))) } }
    is JSONArray -> x.apply { for (i in 0 until length()) put(i, fechas(get(i))) }
    is String -> RELATIVA.find(x)?.groupValues?.let { (_, n, u, h, m) ->
        when {
            u == "h" -> iso(LocalDateTime.now().plusHours(n.toLong()).withSecond(0))
            h.isEmpty() -> LocalDate.now().plusDays(n.toLong()).toString()
            else -> iso(LocalDate.now().plusDays(n.toLong()).atTime(h.toInt(), m.toInt()))
        }
    } ?: x
    else -> x
}

/** PNG liso de un color 0xRRGGBB. */
internal fun png(color: Int): ByteArray = ByteArrayOutputStream().also { out ->
    val img = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
    img.setRGB(0, 0, 64, 48, IntArray(64 * 48) { color }, 0, 64)
    ImageIO.write(img, "png", out)
}.toByteArray()
