/*
 * Tests the periodic AvisosWorker and the PushService against the stubs server, reading posted
 * notifications from the shadow NotificationManager. The worker keeps the cursor
 * aj.ultimoNotificado so that each notice is shown once. A push shows its notice at once but must
 * not move the cursor past earlier notices that are still unshown. Notification permission is
 * granted before each test.
 */
package com.daltaren.contenedores

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.daltaren.contenedores.work.AvisosWorker
import com.daltaren.contenedores.work.PushService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Filas 11 y 12: el trabajo periódico de avisos y el push. */
@RunWith(AndroidJUnit4::class)
class AvisosWorkerTest : Banco() {
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)!!
    /**
     * Keys each posted notification by its id, matched by identity against the active list. first
     * throws if a posted notification has no active match.
     */
    private fun notificaciones(): Map<Int, Notification> = shadowOf(nm).allNotifications.associateBy { n ->
        shadowOf(nm).activeNotifications.first { it.notification === n }.id }
    /**
     * Runs doWork synchronously on a new worker instance, outside WorkManager scheduling.
     */
    private fun correr() = runBlocking { TestListenableWorkerBuilder<AvisosWorker>(ctx).build().doWork() }
    /**
     * Creates a fresh service for each call and delivers a RemoteMessage whose data bundle holds
     * the given pairs.
     */
    private fun push(vararg datos: Pair<String, String>) = Robolectric.buildService(PushService::class.java).create().get()
        .onMessageReceived(RemoteMessage(Bundle().apply { datos.forEach { (k, v) -> putString(k, v) } }))

    @Before fun permiso() { shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    /**
     * Without a session the run succeeds and does nothing. The first run with a session only sets
     * the cursor to 107. After that, only the urgent alert is posted, on the urgent channel,
     * because the pre-appointment group is off. Its tap intent carries the container and the
     * notice id.
     */
    @Test fun trabajoPeriodicoNotificaLoNuevoUnaVez() {
        assertEquals(ListenableWorker.Result.success(), correr())   // sin sesión: nada
        conSesion()
        assertEquals(ListenableWorker.Result.success(), correr())   // primera vez: sólo el cursor
        assertEquals(107L, aj.ultimoNotificado)
        assertTrue(notificaciones().isEmpty())
        val urgente = stubs.agregarAviso("MSKU1234565", "alerta:retraso", "Sigue retrasado", urgente = true)
        stubs.agregarAviso("TCLU9090902", "alerta:precita_lista", "Pre-cita lista")   // grupo apagado por defecto
        correr()
        assertEquals(setOf(urgente.toInt()), notificaciones().keys)
        val n = notificaciones().getValue(urgente.toInt())
        assertEquals(AvisosWorker.CANAL_URGENTES, n.channelId)
        val toque = shadowOf(n.contentIntent).savedIntent
        assertEquals("MSKU1234565", toque.getStringExtra("cntr"))
        assertEquals(urgente, toque.getLongExtra("aviso", 0))
        assertEquals(urgente + 1, aj.ultimoNotificado)
        nm.cancelAll()
        correr()
        assertTrue(notificaciones().isEmpty())   // el cursor no deja repetir
    }

    /**
     * With night silence off, a normal notice goes to CANAL_AVISOS, and version 18 posts
     * notification 999001 with actualizar set. With the network down the result is retry. An
     * expired session returns success instead.
     */
    @Test fun canalesSilencioVersionYFallos() {
        conSesion(); aj.ultimoNotificado = 107
        aj.silencioNoche = false
        val normal = stubs.agregarAviso("TGHU5551237", "salio", "Salió")
        stubs.versionCode = 18
        correr()
        assertEquals(AvisosWorker.CANAL_AVISOS, notificaciones().getValue(normal.toInt()).channelId)
        assertTrue(shadowOf(notificaciones().getValue(999001).contentIntent).savedIntent.getBooleanExtra("actualizar", false))
        aj.silencioNoche = true
        val noche = stubs.agregarAviso("TGHU5551237", "salio", "Salió de noche")
        nm.cancelAll()
        correr()
        // The expected channel follows esNoche(), because the result depends on the clock when the
        // test runs.
        assertEquals(if (AvisosWorker.esNoche()) AvisosWorker.CANAL_NOCHE else AvisosWorker.CANAL_AVISOS,
            notificaciones().getValue(noche.toInt()).channelId)
        assertNull(notificaciones()[999001])   // la versión se avisa una sola vez
        stubs.sinRed = true
        assertEquals(ListenableWorker.Result.retry(), correr())
        stubs.sinRed = false; stubs.sesiones.clear()
        assertEquals(ListenableWorker.Result.success(), correr())   // sesión caducada: no se reintenta
    }

    /**
     * A push without a session shows nothing. With a session, an urgent push shows at once but
     * leaves the cursor at 107 while "perdido" is unshown, and the next worker run shows it. A
     * version push is shown once and stored in versionAvisada. A new token reaches the server
     * asynchronously, so the test waits for it.
     */
    @Test fun pushMuestraAlInstanteYRegistraElToken() {
        push("id" to "300", "cntr" to "X", "tipo" to "salio", "titulo" to "Sin sesión")
        assertTrue(notificaciones().isEmpty())
        conSesion(); aj.ultimoNotificado = 107
        val perdido = stubs.agregarAviso("MSKU1234565", "salio", "Salió antes")   // su push no llegó
        val id = stubs.agregarAviso("TGHU5551237", "salio", "Salió", urgente = true)
        push("id" to "$id", "cntr" to "TGHU5551237", "tipo" to "salio", "titulo" to "Salió", "urgente" to "1")
        assertEquals(AvisosWorker.CANAL_URGENTES, notificaciones().getValue(id.toInt()).channelId)
        assertEquals(107L, aj.ultimoNotificado)   // el cursor no salta el aviso anterior aún sin mostrar
        correr()
        assertTrue(perdido.toInt() in notificaciones())
        val siguiente = stubs.agregarAviso("TGHU5551237", "salio", "Otro")
        push("id" to "$siguiente", "cntr" to "TGHU5551237", "tipo" to "salio", "titulo" to "Otro")
        // Nothing earlier is pending now, so this push moves the cursor to its own id.
        assertEquals(siguiente, aj.ultimoNotificado)
        push("tipo" to "actualizacion", "versionCode" to "18", "versionName" to "1.2")
        assertTrue(999001 in notificaciones())
        nm.cancelAll()
        push("tipo" to "actualizacion", "versionCode" to "18", "versionName" to "1.2")
        assertTrue(notificaciones().isEmpty())
        assertEquals(18, aj.versionAvisada)
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("fcm-1")
        esperar { stubs.fcm(aj.token) == "fcm-1" }
    }
}
