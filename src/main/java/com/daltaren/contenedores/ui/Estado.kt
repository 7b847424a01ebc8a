/*
 * Holds the app's in-memory UI state as Compose observable fields, so screens recompose when
 * session, navigation, theme, connection, badge or update values change. Login arrives through
 * alVolverDelLogin, which exchanges the callback code on the IO dispatcher and stores token and
 * profile in Ajustes before raising the session flags. sesionCaducada is the shared reset path,
 * also used by salir once the remote logout returns. Updates flow from buscarActualizacion into
 * nueva, and then instalar downloads the APK into the cache and hands it to the system installer.
 */
package com.daltaren.contenedores.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import com.daltaren.contenedores.data.Ajustes
import com.daltaren.contenedores.data.Api
import com.daltaren.contenedores.data.EstadoConexion
import com.daltaren.contenedores.data.OdooApi
import com.daltaren.contenedores.data.UsuarioOdoo
import com.daltaren.contenedores.work.PushService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Estado global en memoria: sesión, navegación, conexión y actualizaciones. */
class Estado(val ctx: Context, val scope: CoroutineScope) {
    val api = Api(ctx)
    val aj: Ajustes get() = api.ajustes

    /**
     * The session starts active when a token is stored, but desbloqueado always starts false;
     * within this class only a successful login sets it true.
     */
    var conSesion by mutableStateOf(aj.token != null)
    var desbloqueado by mutableStateOf(false)
    var errorLogin by mutableStateOf<String?>(null)
    var entrando by mutableStateOf(false)

    // Navegación: tab base + pila de capas
    var tab by mutableStateOf("ventas")
    /**
     * Layers stacked over the current tab; the last element is the visible one.
     */
    val capas = mutableStateListOf<Capa>()

    fun abrir(c: Capa) { capas.add(c) }
    /**
     * Back order: pop the top layer first, then return to "ventas". With tab "x" and two layers,
     * three calls return true and the fourth returns false, telling the caller the back press was
     * not consumed.
     */
    fun atras(): Boolean =
        if (capas.isNotEmpty()) { capas.removeAt(capas.lastIndex); true }
        else if (tab != "ventas") { tab = "ventas"; true } else false

    var tema by mutableStateOf(aj.tema)
    /**
     * Persists the theme first, so the stored and displayed values match.
     */
    fun cambiarTema(t: String) { aj.tema = t; tema = t }

    /** Canjea el código que devuelve el callback del login por el token de sesión. */
    fun alVolverDelLogin(uri: Uri) {
        // An error parameter wins over any code, and entrando is never set on this path.
        uri.getQueryParameter("error")?.let { err ->
            val email = uri.getQueryParameter("email")
            errorLogin = if (err == "no_autorizado")
                "La cuenta ${email ?: ""} no tiene acceso. Pide que la agreguen a la lista."
            else "No se pudo entrar ($err)."
            return
        }
        // A URI with neither error nor code leaves all state unchanged.
        val code = uri.getQueryParameter("code") ?: return
        entrando = true; errorLogin = null
        scope.launch {
            try {
                val r = withContext(Dispatchers.IO) { api.canjearCodigo(code) }
                // A missing token makes getString throw, which lands in the catch: errorLogin is
                // set and the session flags stay false.
                aj.token = r.getString("token")
                aj.email = r.optString("email")
                aj.nombre = r.optString("nombre")
                aj.ultimoNotificado = 0
                conSesion = true
                desbloqueado = true
                // Push registration runs only after the token has been saved and the session flags
                // set.
                PushService.registrar(ctx)
            } catch (e: Exception) {
                errorLogin = "No se pudo entrar: ${e.message ?: "error de red"}"
            } finally { entrando = false }
        }
    }

    /**
     * Clears the stored session and resets navigation, so the next login starts on "ventas" with
     * no layers.
     */
    fun sesionCaducada() { aj.cerrarSesion(); conSesion = false; desbloqueado = false; capas.clear(); tab = "ventas" }

    fun salir() {
        scope.launch {
            // The local reset happens only after api.salir returns.
            withContext(Dispatchers.IO) { api.salir() }
            sesionCaducada()
        }
    }

    // Conexión directa con Odoo
    val odoo by lazy { OdooApi(ctx) }
    /**
     * Placeholder connection state until probarConexion assigns the resolved one.
     */
    var conexion by mutableStateOf(EstadoConexion("remoto", true, null))
    var usuarioOdoo by mutableStateOf<UsuarioOdoo?>(null)
    val ventasPorDia = ConcurrentHashMap<String, DatosVentas>()

    fun probarConexion(listo: () -> Unit = {}) {
        // listo runs after conexion has been updated.
        scope.launch { conexion = withContext(Dispatchers.IO) { odoo.resolver(true) }; listo() }
    }

    fun salirDeOdoo() {
        scope.launch {
            withContext(Dispatchers.IO) { odoo.salirDeOdoo() }
            // Forgets the Odoo user and the cached per-day sales after the remote logout.
            usuarioOdoo = null; ventasPorDia.clear()
        }
    }

    /** Avisos SIN marcar leídos: la insignia refleja los ids
     *  aún no vistos en este dispositivo. Si falla, conserva el valor actual. */
    var insignia by mutableIntStateOf(0)
    fun refrescarInsignia() {
        scope.launch {
            // Counts only the notices, fetched from aj.ultimoLeido onward, that aj.esNuevo
            // accepts; five returned with two new gives a badge of 2.
            insignia = runCatching {
                withContext(Dispatchers.IO) {
                    val r = api.avisos(aj.ultimoLeido)
                    r.datos.first.count { a -> aj.esNuevo(a.id) }
                }
            }.getOrDefault(insignia)
        }
    }

    // ===== Actualización In-App =====
    var nueva by mutableStateOf<NuevaVersion?>(null)
    var descarga by mutableFloatStateOf(-1f)     // -1 inactivo, 0..1 progreso
    var errorDescarga by mutableStateOf<String?>(null)

    /** Busca un APK nuevo. `avisarSiNoHay` recibe el mensaje cuando no hay
     *  versión nueva o cuando la comprobación falla. */
    fun buscarActualizacion(avisarSiNoHay: ((String) -> Unit)? = null) {
        scope.launch {
            try {
                val v = withContext(Dispatchers.IO) { api.versionPublicada() }
                val code = v.optInt("versionCode")
                // A versionCode above 17 offers the update; 17 or lower reports the installed
                // version.
                if (code > 17) nueva = NuevaVersion(
                    code, v.optString("versionName"), v.getString("url"),
                    v.optString("notas").ifBlank { null })
                else avisarSiNoHay?.invoke("Tienes la última versión (1.1.3-prueba).")
            } catch (e: Exception) {
                avisarSiNoHay?.invoke("No se pudo comprobar: ${e.message ?: "sin conexión"}")
            }
        }
    }

    fun instalar(v: NuevaVersion) {
        val pm = ctx.packageManager
        // Without the unknown-sources permission, opens its settings screen and stops; the user
        // must tap again after granting it.
        if (!pm.canRequestPackageInstalls()) {
            ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            errorDescarga = "Permite instalar desde esta app y vuelve a tocar Actualizar."
            return
        }
        // Progress is set to 0 before launching, so the UI shows the download immediately.
        errorDescarga = null; descarga = 0f
        scope.launch {
            try {
                // Every download overwrites the same cache file.
                val f = File(ctx.cacheDir, "actualizacion/contenedores.apk")
                withContext(Dispatchers.IO) {
                    // The callback writes progress values between 0 and 1 while the file
                    // downloads.
                    api.descargar(v.url, f) { p -> descarga = p }
                }
                descarga = -1f
                // The authority must match a FileProvider declared for the app, otherwise
                // getUriForFile throws and the catch reports it.
                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.archivos", f)
                // Abre el instalador del sistema con permiso de lectura sobre el APK.
                ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(
                    uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (e: Exception) {
                // Any failure returns progress to the idle value before showing the error.
                descarga = -1f
                errorDescarga = "No se pudo descargar: ${e.message ?: "sin conexión"}"
            }
        }
    }
}
