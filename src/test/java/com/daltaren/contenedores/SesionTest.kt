/*
 * Covers signing in with Google through a deep link, login errors, the lock after time in the
 * background, an expired session, logging out, and intents from notifications. Login taps the
 * button, reads the URL the app launched, asks Stubs for it without following the redirect, and
 * hands the Location link back to the activity as a VIEW intent. Background time is simulated by
 * idling the main looper between lifecycle calls. Held-back replies in Stubs reproduce a second
 * tap that lands while the first load is still running.
 */
package com.daltaren.contenedores

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.daltaren.contenedores.ui.fotos
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Filas 2, 3 y 13: entrar con Google, desbloqueo, sesión caducada y salir; y los intents de las notificaciones. */
@RunWith(AndroidJUnit4::class)
class SesionTest : Banco() {
    /**
     * Wraps a link in a VIEW intent, the same way a browser hands a redirect back to the app.
     */
    private fun enlace(u: String) = Intent(Intent.ACTION_VIEW, Uri.parse(u))

    @Test fun entraConGoogleYGuardaLaSesion() {
        val a = abrir()
        ui.onNodeWithText("Entrar con Google").performClick()
        entregar(enlace(loginEnNavegador(a).toString()))
        // The Odoo user form is the first screen after a successful login, so seeing it confirms
        // the login completed.
        esperarTexto("Usuario de Odoo")
        assertTrue(aj.token != null)
        assertEquals(stubs.cuentaLogin, aj.email)
        assertEquals("Ana García", aj.nombre)
    }

    @Test fun erroresDelLogin() {
        // The browser step still redirects normally; only the app's token exchange is refused for
        // this account.
        stubs.cuentas[stubs.cuentaLogin]!!.permitido = false
        val a = abrir()
        ui.onNodeWithText("Entrar con Google").performClick()
        val l = loginEnNavegador(a)
        entregar(enlace(l.toString()))
        esperarTexto("La cuenta ${stubs.cuentaLogin} no tiene acceso")
        entregar(enlace("contenedores://auth?error=cancelado"))
        esperarTexto("No se pudo entrar (cancelado).")
        // A code Stubs does not accept fails the exchange, and no token is ever saved.
        entregar(enlace("contenedores://auth?code=usado"))
        esperarTexto("No se pudo entrar: ")
        assertNull(aj.token)
    }

    @Test fun bloqueaTrasCincoMinutosEnSegundoPlano() {
        conSesion()
        abrir()   // sin huella ni bloqueo en el equipo: se sigue de todos modos
        esperarTexto("Usuario de Odoo")
        // Biometrics become available only after opening, which proves the first start went
        // through without a lock.
        huella(true)
        actividad!!.pause().stop()
        // Four minutes in the background stays below the threshold, so resuming shows no lock
        // screen.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES)
        actividad!!.restart().start().resume()
        ui.onNodeWithText("Toca para entrar").assertDoesNotExist()
        actividad!!.pause().stop()
        // Six minutes in the background passes the five-minute limit, and the lock appears on
        // resume.
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES)
        actividad!!.restart().start().resume()
        esperarTexto("Toca para entrar")
        // Choosing another account drops the token and launches the login URL again.
        ui.onNodeWithText("Entrar con otra cuenta de Google").performClick()
        assertNull(aj.token)
        assertTrue(shadowOf(actividad!!.get()).nextStartedActivity.data.toString().contains("/api/m/login"))
    }

    @Test fun sesionCaducadaVuelveAEntrar() {
        conSesion()
        abrir()
        // Emptying the Stubs sessions makes the next request fail authentication, which sends the
        // app back to login and clears the token.
        stubs.sesiones.clear()   // el backend ya no reconoce el token
        ui.onNodeWithText("Contenedores").performClick()
        esperarTexto("Entrar con Google")
        assertNull(aj.token)
    }

    @Test fun salirAvisaAlBackendYBorraLaSesion() {
        conSesion(); aj.tema = "claro"
        val token = aj.token!!
        abrir()
        ui.onNodeWithText("Más").performClick()
        // The button may lie below the visible part of "Más", so it is scrolled into view first.
        ui.onNodeWithText("Salir").performScrollTo().performClick()
        esperarTexto("Entrar con Google")
        assertFalse(token in stubs.sesiones)
        assertNull(aj.token)
        // Logging out removes the session on the backend and in Ajustes but keeps the theme
        // preference.
        assertEquals("claro", aj.tema)
    }

    @Test fun intentsDeNotificacionAbrenElContenedorYMarcanLeido() {
        conSesion()
        abrir()
        // un segundo toque mientras el primero aún carga: la carga cancelada no se muestra como error
        stubs.retenidas += listOf("MSCU6060601", "TGHU5551237")
        entregar(Intent().putExtra("cntr", "MSCU6060601").putExtra("aviso", 105L))
        entregar(Intent().putExtra("cntr", "TGHU5551237"))
        // Releasing the first reply after it was superseded must not show a load error.
        stubs.retenidas -= "MSCU6060601"
        reposo()
        ui.onNodeWithText("No se pudo cargar", substring = true).assertDoesNotExist()
        stubs.retenidas.clear()
        esperarTexto("TGHU5551237")
        // lo mismo con la foto: la carga cancelada de una constancia no borra la del contenedor nuevo
        fotos.clear()   // la caché de fotos dura lo que el proceso: otra prueba pudo llenarla
        stubs.retenidas += "constancia/TRHU2020201"
        entregar(Intent().putExtra("cntr", "TRHU2020201"))
        esperarTexto("Cargando constancia")
        entregar(Intent().putExtra("cntr", "CAIU5050505"))
        esperar { ui.onAllNodesWithContentDescription("Constancia").fetchSemanticsNodes().isNotEmpty() }
        stubs.retenidas.clear()
        reposo()
        assertTrue(ui.onAllNodesWithContentDescription("Constancia").fetchSemanticsNodes().isNotEmpty())
        // The notification intent with aviso 105 marks that notice as read.
        assertFalse(aj.esNuevo(105))
        stubs.versionCode = 18
        // With Stubs reporting version code 18, the actualizar extra brings up the new-version
        // notice.
        entregar(Intent().putExtra("actualizar", true))
        esperarTexto("Nueva versión")
    }
}
