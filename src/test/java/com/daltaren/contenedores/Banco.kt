package com.daltaren.contenedores

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.daltaren.contenedores.data.Ajustes
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import stubs.Stubs

/** Banco de pruebas: los stand-ins en marcha y la app arrancada como lo hace Android. */
abstract class Banco {
    @get:Rule val ui = createEmptyComposeRule()
    lateinit var stubs: Stubs
    val ctx: Context get() = ApplicationProvider.getApplicationContext()
    val aj get() = Ajustes(ctx)
    var actividad: ActivityController<MainActivity>? = null

    @Before fun arrancarStubs() { stubs = Stubs.arrancar() }
    @After fun pararStubs() { actividad?.pause()?.stop()?.destroy(); stubs.parar() }

    /** Sesión de la app ya abierta (token del stand-in), equipo sin huella ni bloqueo (la app sigue sin
     *  pedirla) y Odoo local apuntado a esta máquina. */
    fun conSesion(odoo: Boolean = false) {
        huella(false)
        aj.token = stubs.sesion(); aj.email = stubs.cuentaLogin
        aj.modoConexion = "local"; aj.servidorLocal = stubs.direccion
        if (odoo) com.daltaren.contenedores.data.OdooApi(ctx).entrar("admin", "admin123")
    }

    fun huella(hay: Boolean) = Shadow.extract<ShadowBiometricManager>(
        ctx.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(hay)

    /** Lanza MainActivity (con [intent], si se da) y la deja visible. */
    fun abrir(intent: Intent? = null): MainActivity {
        val c = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent.setClass(ctx, MainActivity::class.java))
        actividad = c.setup()
        ui.waitForIdle()
        return c.get()
    }

    /** Entrega un intent a la actividad abierta, como hace Android con singleTop. El aviso de cambios
     *  de estado se envía a mano: bajo Robolectric el gestor global de Compose queda atado al hilo
     *  principal de la primera prueba de la JVM. */
    fun entregar(i: Intent) { actividad!!.newIntent(i); Snapshot.sendApplyNotifications(); ui.waitForIdle() }

    /** El navegador: abre la URL que la app lanzó y devuelve el enlace al que redirige el login. */
    fun loginEnNavegador(a: MainActivity): Uri {
        val url = shadowOf(a).nextStartedActivity.data.toString()
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        return Uri.parse(c.getHeaderField("Location"))
    }

    /** Los intents que la actividad lanzó desde la última vez. */
    fun lanzadas(a: MainActivity) = generateSequence { shadowOf(a).nextStartedActivity }.toList()

    /** Espera a [cond] avisando de los cambios de estado hechos fuera de la composición (ver [entregar]). */
    fun esperar(ms: Long = 8000, cond: () -> Boolean) = ui.waitUntil(ms) { Snapshot.sendApplyNotifications(); cond() }

    /** Da tiempo a que lleguen las respuestas en curso (p. ej. las que [Stubs.retenidas] deja pasar) y las procesa. */
    fun reposo() { val fin = System.currentTimeMillis() + 500; esperar { System.currentTimeMillis() > fin } }

    fun esperarTexto(t: String, ms: Long = 8000) =
        esperar(ms) { ui.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** PNG de la pantalla (sólo la ventana de la actividad) en target/pantallas/. */
    fun foto(a: MainActivity, nombre: String): File {
        ui.waitForIdle()
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        return File("target/pantallas/$nombre.png").apply {
            parentFile!!.mkdirs(); outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
