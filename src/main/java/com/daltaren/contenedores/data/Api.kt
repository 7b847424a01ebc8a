/*
 * Wraps the mobile API over HttpURLConnection. abrir builds each request with timeouts, a JSON
 * Accept header and the bearer token from Ajustes, and leer turns the status into body bytes or
 * throws NoAutenticado or ErrorApi. getJson and constancia save each successful response under the
 * cache directory and return the saved copy when an IOException occurs. The typed methods
 * (contenedores, detalle, avisos) parse the JSON and carry enVivo and the save time along.
 */
package com.daltaren.contenedores.data

import android.content.Context
import com.daltaren.contenedores.BuildConfig
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** Cliente de la API móvil. Todas las llamadas bloqueantes (llamar desde hilo de fondo). */
class Api(ctx: Context) {

    private val ctx = ctx.applicationContext
    val ajustes = Ajustes(ctx)
    private val cache = File(ctx.filesDir, "cache").apply { mkdirs() }

    // --- HTTP de bajo nivel ---

    private fun abrir(ruta: String, metodo: String = "GET", cuerpo: String? = null,
                      base: String = "https://contenedores-test.example"): HttpURLConnection {
        // Any ruta starting with "http" is used as is, which is how versionPublicada reaches a
        // host other than base.
        val url = if (ruta.startsWith("http")) ruta else base + ruta
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = metodo
        c.connectTimeout = 12000
        c.readTimeout = 25000
        c.setRequestProperty("Accept", "application/json")
        val t = ajustes.token
        // The token is read again for every request, not captured once per Api instance.
        if (t != null) c.setRequestProperty("Authorization", "Bearer $t")
        if (cuerpo != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            // Writing the body connects, so every header must be set before this block.
            c.outputStream.use { it.write(cuerpo.toByteArray()) }
        }
        return c
    }

    private fun leer(c: HttpURLConnection): ByteArray {
        // For GET requests, reading responseCode is what actually connects. Its value decides
        // whether inputStream or errorStream is read.
        when (val code = c.responseCode) {
            in 200..299 -> return c.inputStream.use { it.readBytes() }
            401 -> throw NoAutenticado()
            403 -> {
                // If the 403 body is missing or is not JSON, email is null, but the exception is
                // still built with the flag set to true.
                val email = runCatching {
                    val err = c.errorStream.bufferedReader().readText()
                    JSONObject(err).s("email")
                }.getOrNull()
                throw NoAutenticado(email, true)
            }
            else -> {
                // errorStream can be null, which leaves err empty. JSON parsing then fails and the
                // message falls back to "HTTP 500", for example.
                val err = runCatching { c.errorStream?.bufferedReader()?.readText() }.getOrNull().orEmpty()
                val detalle = runCatching { JSONObject(err).s("error") }.getOrNull()
                throw ErrorApi(code, detalle ?: "HTTP $code")
            }
        }
    }

    /**
     * Lee JSON desde la API cacheándolo. Si falla con IOException y hay copia previa, la sirve (enVivo=false);
     * si no, propaga el error.
     */
    fun getJson(ruta: String, guardarComo: String? = null): Resultado<JSONObject> {
        // Every character other than letters, digits, "_", "." and "-" becomes "_", so "c_A/1" is
        // stored as "c_A_1.json".
        val archivo = guardarComo?.let { File(cache, it.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".json") }
        return try {
            // Only IOException falls back to the cache; a JSONException from malformed text
            // propagates.
            val txt = String(leer(abrir(ruta)))
            archivo?.writeText(txt)
            val datos = JSONObject(txt)
            Resultado(datos, enVivo = true, guardadoMs = System.currentTimeMillis())
        } catch (e: IOException) {
            if (archivo != null && archivo.exists())
                // guardadoMs is the file's modification time, so callers can tell how old the
                // offline copy is.
                Resultado(JSONObject(archivo.readText()), enVivo = false, guardadoMs = archivo.lastModified())
            else throw e
        }
    }

    fun postJson(ruta: String, cuerpo: JSONObject): JSONObject =
        JSONObject(String(leer(abrir(ruta, "POST", cuerpo.toString()))))

    fun bytes(ruta: String): ByteArray = leer(abrir(ruta))

    // --- Tipados ---
    fun contenedores(estado: String, almacen: String?, categoria: String?): Resultado<Listado> {
        var q = "/api/m/contenedores?estado=$estado"
        if (almacen != null) q += "&almacen=${enc(almacen)}"
        if (categoria != null) q += "&categoria=${enc(categoria)}"
        // Null filters become empty segments, so each estado, almacen and categoria combination
        // gets its own cache file.
        val nombre = "lista_${estado}_${almacen ?: ""}_${categoria ?: ""}"
        val r = getJson(q, nombre)
        return Resultado(parseListado(r.datos), r.enVivo, r.guardadoMs)
    }

    fun detalle(cntr: String): Resultado<Detalle> {
        // The code is passed raw here; getJson makes it safe for use as a file name.
        val r = getJson("/api/m/c/${enc(cntr)}", guardarComo = "c_$cntr")
        return Resultado(parseDetalle(r.datos), r.enVivo, r.guardadoMs)
    }

    /**
     * No guardarComo is given, so a search has no offline copy and an IOException reaches the
     * caller.
     */
    fun buscar(q: String, cerrados: Boolean): List<Item> =
        parseBuscar(getJson("/api/m/buscar?q=${enc(q)}&cerrados=${if (cerrados) 1 else 0}").datos)

    fun avisos(desde: Long = 0): Resultado<Pair<List<Aviso>, Long>> {
        // Only the full load (desde 0) is cached. "ultimo" is returned next to the list and
        // defaults to 0 when absent.
        val r = getJson("/api/m/avisos?desde=$desde&limite=150", guardarComo = if (desde == 0L) "avisos" else null)
        return Resultado(parseAvisos(r.datos) to r.datos.optLong("ultimo"), r.enVivo, r.guardadoMs)
    }

    /** Constancia de vaciado: bytes de imagen (cacheados en disco como respaldo sin red). */
    fun constancia(cntr: String): ByteArray {
        // Uses the same character replacement as getJson, but with an .img extension.
        val f = File(cache, "constancia_${cntr.replace(Regex("[^A-Za-z0-9_.-]"), "_")}.img")
        return try {
            bytes("/api/m/constancia/${enc(cntr)}").also { f.writeBytes(it) }
        } catch (e: IOException) {
            if (f.exists()) f.readBytes() else throw e
        }
    }

    // --- Auth ---
    /** Canjea un código en /api/m/token. */
    fun canjearCodigo(code: String): JSONObject =
        postJson("/api/m/token", JSONObject().put("code", code))

    /**
     * Any failure, including having no network, is ignored, and salir returns normally.
     */
    fun salir() { runCatching { leer(abrir("/api/m/salir", "POST", "{}")) } }

    // --- Actualizaciones in-app (versión publicada) ---
    /** Lanza si no hay red/manifiesto. */
    fun versionPublicada(): JSONObject {
        // Los builds de prueba consultan su propio canal (version-prueba.json) y no la release.
        val pub = "https://apk.example/contenedores/version.json"
        // Debug builds only swap the file name on the same host.
        val url = if (BuildConfig.DEBUG) pub.replace("version.json", "version-prueba.json") else pub
        return JSONObject(String(leer(abrir(url))))
    }

    /** Descarga un archivo de URL absoluta reportando progreso 0..1 (sin avisos si no se conoce el tamaño). */
    fun descargar(url: String, destino: File, progreso: (Float) -> Unit) {
        // This is a separate connection from abrir, so no token or Accept header is sent.
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15000; c.readTimeout = 60000
        if (c.responseCode !in 200..299) throw ErrorApi(c.responseCode, "descarga HTTP ${c.responseCode}")
        val total = c.contentLengthLong
        destino.parentFile?.mkdirs()
        var leido = 0L
        c.inputStream.use { inp ->
            destino.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = inp.read(buf); if (n < 0) break
                    out.write(buf, 0, n); leido += n
                    // contentLengthLong is -1 when the size is unknown, so no progress is
                    // reported. With a total of 1000 and 250 bytes read, it reports 0.25.
                    if (total > 0) progreso(leido.toFloat() / total)
                }
            }
        }
    }

    companion object {
        /**
         * Uses form encoding, so a space becomes "+".
         */
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
        fun urlLogin(dispositivo: String) =
            "https://contenedores-test.example/api/m/login?d=${enc(dispositivo)}&app=${enc("com.daltaren.contenedores.prueba")}"
    }
}
