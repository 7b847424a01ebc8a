/*
 * Periodic WorkManager job and push helpers that turn server avisos into system notifications.
 * doWork builds an Api, calls revisar to fetch avisos past the cursor stored in
 * Ajustes.ultimoNotificado, and passes each one through mostrar, which filters by category and
 * hands off to notificar to choose a channel. The version check runs after that. Its failure is
 * swallowed, so it cannot force a retry. canales must create the four channels before
 * notifications on them can appear. programar schedules the job once. The companion functions are
 * public so a push message can reuse the same filtering and cursor.
 */
package com.daltaren.contenedores.work

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.daltaren.contenedores.MainActivity
import com.daltaren.contenedores.R
import com.daltaren.contenedores.data.Ajustes
import com.daltaren.contenedores.data.Api
import com.daltaren.contenedores.data.Aviso
import com.daltaren.contenedores.data.NoAutenticado
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Comprueba cada 15 min si hay avisos nuevos y los muestra como notificaciones
 * del sistema. La primera vez se salta lo ya existente (marca el último id, en
 * vez de notificar muchos avisos a la vez).
 *
 * Lo ejecuta WorkManager.
 */
class AvisosWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * Switching to Dispatchers.IO keeps the blocking Api calls off the worker's default
     * dispatcher.
     */
    override suspend fun doWork() = withContext(Dispatchers.IO) {
        val api = Api(applicationContext)
        // Returning success rather than retry leaves the periodic schedule intact, so checks
        // resume on the next run after login.
        if (api.ajustes.token == null) return@withContext Result.success() // sin sesión: nada
        try {
            revisar(applicationContext, api)
            runCatching { revisarVersion(applicationContext, api) } // aviso de versión nueva (1/vez)
            Result.success()
        } catch (e: NoAutenticado) {
            Result.success() // sesión caducada: no reintentamos hasta reentrar
        } catch (e: Exception) {
            Result.retry() // otro fallo: WorkManager reintenta
        }
    }

    companion object {
        const val CANAL_URGENTES = "urgentes"
        const val CANAL_AVISOS = "avisos"
        const val CANAL_NOCHE = "noche"
        const val CANAL_VERSION = "version"

        /** Avisa UNA vez por versión nueva publicada. */
        fun revisarVersion(ctx: Context, api: Api) {
            // Any exception from versionPublicada propagates to the runCatching in doWork and is
            // discarded there.
            val v = api.versionPublicada()
            // optInt yields 0 when the field is missing, and 0 falls under the first early return.
            val codigo = v.optInt("versionCode")
            if (codigo <= 17) return // no es más nueva que la instalada
            if (codigo <= api.ajustes.versionAvisada) return // ya avisada esta
            // A blank notas value becomes null, so the notification falls back to the
            // tap-to-update text alone.
            notificarVersion(ctx, v.optString("versionName"), v.optString("notas").ifBlank { null })
            // The code is stored even when notificarVersion exits early for lack of permission, so
            // that version is not announced again.
            api.ajustes.versionAvisada = codigo
        }

        fun notificarVersion(ctx: Context, nombre: String, notas: String?) {
            // On API 33 and above, posting without POST_NOTIFICATIONS is skipped silently instead
            // of attempting notify.
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
            // The fixed request code 999001 together with FLAG_UPDATE_CURRENT means each version
            // notice reuses one PendingIntent and refreshes its extras.
            val abrir = PendingIntent.getActivity(ctx, 999001,
                Intent(ctx, MainActivity::class.java).putExtra("actualizar", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = NotificationCompat.Builder(ctx, CANAL_VERSION)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle("Nueva versión $nombre de Daltaren")
                .setContentText(notas ?: "Toca para actualizar.")
                .setStyle(NotificationCompat.BigTextStyle()
                    .bigText((notas?.let { "$it\n" } ?: "") + "Toca para actualizar."))
                .setAutoCancel(true)
                .setContentIntent(abrir)
                .build()
            // Using the same id 999001 means a newer version notice replaces any earlier one still
            // showing.
            NotificationManagerCompat.from(ctx).notify(999001, n)
        }

        /** Canales de notificación (llamar una vez; idempotente). */
        fun canales(ctx: Context) {
            // When a channel id already exists, the system keeps the importance the user set and
            // does not reset it.
            val nm = ctx.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(CANAL_URGENTES,
                "Urgentes (retrasos, pre-cita vencida)", NotificationManager.IMPORTANCE_HIGH))
            nm.createNotificationChannel(NotificationChannel(CANAL_AVISOS,
                "Avisos de contenedores", NotificationManager.IMPORTANCE_DEFAULT))
            nm.createNotificationChannel(NotificationChannel(CANAL_NOCHE,
                "Avisos en silencio (noche)", NotificationManager.IMPORTANCE_LOW))
            nm.createNotificationChannel(NotificationChannel(CANAL_VERSION,
                "Actualizaciones de la app", NotificationManager.IMPORTANCE_DEFAULT))
        }

        /** Arranca el trabajo periódico (cada 15 min, con red). Idempotente (KEEP). */
        fun programar(ctx: Context) {
            // Fifteen minutes is the shortest interval WorkManager accepts for periodic work, and
            // the job runs only while a network is connected.
            val req = PeriodicWorkRequestBuilder<AvisosWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an already queued "avisos" job and its timing untouched, so calling this
            // at every start does not reset the interval.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "avisos", ExistingPeriodicWorkPolicy.KEEP, req)
        }

        /**
         * Consulta avisos desde el cursor y muestra los nuevos:
         * categoría desactivada → omite; 22–07 → silencio salvo urgentes (siempre suenan).
         */
        fun revisar(ctx: Context, api: Api) {
            val aj = api.ajustes
            // A stored cursor of 0 means no baseline exists yet. Only the server's latest id is
            // recorded, so existing avisos never flood the tray.
            if (aj.ultimoNotificado == 0L) {
                aj.ultimoNotificado = api.avisos(0).datos.second // primera ejecución: marca sin notificar
                return
            }
            val (avisos, ultimo) = api.avisos(aj.ultimoNotificado).datos
            // Sorting by id posts older avisos first, which keeps the tray in chronological order.
            avisos.sortedBy { it.id }.forEach { mostrar(ctx, it, aj) }
            // The cursor only moves forward. For example, with a stored 40 and a server value of
            // 38, it stays at 40.
            if (ultimo > aj.ultimoNotificado) aj.ultimoNotificado = ultimo
        }

        /**
         * The window wraps past midnight: hours 23 and 6 count as night, and hour 7 does not.
         */
        fun esNoche(): Boolean { val h = LocalTime.now().hour; return h >= 22 || h < 7 }

        fun mostrar(ctx: Context, a: Aviso, aj: Ajustes) {
            val grupo = Ajustes.grupoDe(a.tipo)
            if (!aj.avisoActivo(grupo)) return          // categoría desactivada: sin rastro
            notificar(ctx, a, aj.silencioNoche)
        }

        private fun notificar(ctx: Context, a: Aviso, silencioNoche: Boolean) {
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                    ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
            // Urgent avisos are never silenced. With night silence enabled at 23:00, a non-urgent
            // aviso goes to CANAL_NOCHE as a silent notification.
            val silencio = silencioNoche && esNoche() && !a.urgente
            val canal = when { a.urgente -> CANAL_URGENTES; silencio -> CANAL_NOCHE; else -> CANAL_AVISOS }
            // Al toque, abre la app directamente en el detalle del contenedor/aviso.
            val abrir = PendingIntent.getActivity(ctx, a.id.toInt(),
                Intent(ctx, MainActivity::class.java)
                    .putExtra("cntr", a.cntr).putExtra("aviso", a.id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            // Each aviso id doubles as the PendingIntent request code, so taps on different avisos
            // carry their own extras.
            val n = NotificationCompat.Builder(ctx, canal)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle(a.titulo)
                .setContentText(a.detalle ?: "")
                .setStyle(NotificationCompat.BigTextStyle().bigText(a.detalle ?: ""))
                .setPriority(if (a.urgente) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                .setSilent(silencio)   // noche: se pinta pero callada (sin sonido/vibración)
                .setAutoCancel(true)
                .setContentIntent(abrir)
                .build()
            // Reposting the same aviso id replaces the existing notification instead of adding a
            // duplicate.
            NotificationManagerCompat.from(ctx).notify(a.id.toInt(), n)
        }
    }
}
