/*
 * Checks start-up state on the Banco base: exactly the four notification channels exist, the
 * unique "avisos" work is enqueued, and abrir() shows the Google sign-in screen.
 */
package com.daltaren.contenedores

import android.app.NotificationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.daltaren.contenedores.work.AvisosWorker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ArranqueTest : Banco() {
    @Test fun arrancaConCanalesTrabajoYPantallaDeEntrada() {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        assertEquals(setOf(AvisosWorker.CANAL_URGENTES, AvisosWorker.CANAL_AVISOS, AvisosWorker.CANAL_NOCHE, AvisosWorker.CANAL_VERSION),
            nm.notificationChannels.map { it.id }.toSet())
        val trabajo = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("avisos").get()
        // A one-item list means the unique name holds a single work entry, and it is waiting.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), trabajo.map { it.state })
        abrir()
        ui.onNodeWithText("Entrar con Google").assertExists()
    }
}
