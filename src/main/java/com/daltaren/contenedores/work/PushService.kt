package com.daltaren.contenedores.work

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.daltaren.contenedores.data.Api
import com.daltaren.contenedores.data.Aviso
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Servicio de push: recibe cada mensaje de datos y lo muestra al instante,
 * aunque la app esté cerrada; también registra el token cuando FCM lo renueva.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) { registrar(applicationContext, token) }

    override fun onMessageReceived(m: RemoteMessage) {
        val d = m.data
        // Aviso de versión nueva.
        if (d["tipo"] == "actualizacion") {
            // A missing or non-numeric versionCode drops the message.
            val code = d["versionCode"]?.toIntOrNull() ?: return
            val api = Api(applicationContext)
            val aj = api.ajustes
            // Same rules as revisarVersion, and it shares versionAvisada, so the worker won't
            // announce this version again. This path runs without a session.
            if (code > 17 && code > aj.versionAvisada) {
                AvisosWorker.notificarVersion(applicationContext, d["versionName"] ?: "", d["notas"]?.ifEmpty { null })
                aj.versionAvisada = code
            }
            return
        }
        // Data messages without a numeric id are ignored.
        val id = d["id"]?.toLongOrNull() ?: return
        val api = Api(applicationContext)
        if (api.ajustes.token == null) return        // sin sesión: no mostramos nada
        val a = Aviso(id, d["cntr"] ?: "", d["tipo"] ?: "", d["titulo"] ?: "",
            d["detalle"]?.ifEmpty { null }, d["urgente"] == "1", "")
        // mostrar() comprueba si la categoría está activa y el silencio de noche.
        AvisosWorker.mostrar(applicationContext, a, api.ajustes)
        // Moving the cursor onto this aviso stops the periodic worker from fetching it again; only
        // the next one moves it, so earlier avisos still unshown are not skipped.
        if (id == api.ajustes.ultimoNotificado + 1) api.ajustes.ultimoNotificado = id
    }

    companion object {
        /** Registra el token FCM actual en el backend (sin token = pídelo a FCM). Solo con sesión. */
        fun registrar(ctx: Context, token: String? = null) {
            val app = ctx.applicationContext
            val api = Api(app)
            if (api.ajustes.token == null) return
            // The post runs on its own thread, off the calling thread. Failures are discarded, so
            // registration is only retried on the next call.
            val send: (String) -> Unit = { tok ->
                thread {
                    runCatching { Api(app).postJson("/api/m/fcm", JSONObject().put("token", tok)) }
                }
            }
            // Without a token, FCM is asked for the current one. The recursive call rechecks the
            // session before sending it.
            if (token != null) send(token) else try {
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener { registrar(app, it) }
            } catch (_: Exception) { /* Firebase no disponible */ }
        }
    }
}
