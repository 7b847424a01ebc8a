/*
 * Tests notices, settings and in-app updates on the Banco base, which provides the aj settings,
 * the stubs server and the abrir, conSesion and esperar helpers. UI tests call conSesion() before
 * abrir() so that the screens past login are reachable. The last three tests call Ajustes and Api
 * directly, without the UI.
 */
package com.daltaren.contenedores

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.daltaren.contenedores.data.Ajustes
import com.daltaren.contenedores.data.Api
import com.daltaren.contenedores.ui.Estado
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Filas 8, 9 y 10: avisos, ajustes y actualización dentro de la app. */
@RunWith(AndroidJUnit4::class)
class AvisosAjustesTest : Banco() {

    @Test fun avisosMarcaLeidoAlAbrirYTodoLeido() {
        conSesion()
        abrir()
        ui.onNodeWithText("Avisos").performClick()
        esperarTexto("Llegó al almacén")
        ui.onNodeWithText("Llegó al almacén").performClick()
        esperarTexto("BMOU3030303")
        assertFalse(aj.esNuevo(106))
        assertTrue(aj.esNuevo(105))
        // Goes back to the list the same way a system back press would.
        actividad!!.get().onBackPressedDispatcher.onBackPressed()
        esperarTexto("Marcar todo leído")
        ui.onNodeWithText("Marcar todo leído").performClick()
        assertEquals(107L, aj.ultimoLeido)
        esperar { ui.onAllNodesWithText("Marcar todo leído").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Each setting is asserted right after its click, so every control must write to aj at once.
     */
    @Test fun ajustesGuardanTemaGruposYConexion() {
        conSesion()
        abrir()
        ui.onNodeWithText("Más").performClick()
        ui.onNodeWithText("Claro").performClick()
        assertEquals("claro", aj.tema)
        ui.onNodeWithText("Salidas").performScrollTo().performClick()   // interruptor del grupo
        assertFalse(aj.avisoActivo(Ajustes.GRUPO_SALIO))
        ui.onNodeWithText("Remota").performScrollTo().performClick()
        assertEquals("remoto", aj.modoConexion)
        ui.onNodeWithText("Probar conexión").performScrollTo().performClick()
        esperar { ui.onAllNodesWithText("Remota").fetchSemanticsNodes().size == 2 }   // chip y respuesta
        // The connection test adds its answer but leaves the button in place.
        ui.onNodeWithText("Probar conexión").assertExists()
        ui.onNodeWithText("Buscar actualización").performScrollTo().performClick()
        esperarTexto("Tienes la última versión")
    }

    /**
     * stubs.versionCode = 18 makes the server offer a newer build. The first tap, without install
     * permission, opens the unknown-sources settings. After the shadow grants that permission, a
     * second tap downloads the APK to the cache and opens it with the package MIME type.
     */
    @Test fun actualizacionPidePermisoYLuegoDescargaEInstala() {
        stubs.versionCode = 18
        conSesion()
        val a = abrir()
        esperarTexto("Nueva versión 1.1.3-prueba")
        ui.onNodeWithText("Instalar").performClick()
        esperarTexto("Permite instalar desde esta app")
        assertTrue(lanzadas(a).any { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES })
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        ui.onNodeWithText("Instalar").performClick()
        esperar { shadowOf(a).peekNextStartedActivity() != null }
        // single() fails unless lanzadas holds exactly one intent at this point.
        val i = lanzadas(a).single()
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals(stubs.tamanoApk.toLong(), File(ctx.cacheDir, "actualizacion/contenedores.apk").length())
    }

    /**
     * Estado runs on an Unconfined scope here, so no UI is involved. The first check finds the
     * same version and reports it. With versionPublicada = false, the second check fails, and
     * nueva stays null after both.
     */
    @Test fun buscarActualizacionSinVersionNuevaOSinRed() {
        val e = Estado(ctx, CoroutineScope(Dispatchers.Unconfined))
        val mensajes = mutableListOf<String>()
        e.buscarActualizacion { mensajes += it }
        esperar { mensajes.size == 1 }
        stubs.versionPublicada = false
        e.buscarActualizacion { mensajes += it }
        esperar { mensajes.size == 2 }
        assertEquals("Tienes la última versión (1.1.3-prueba).", mensajes[0])
        assertTrue(mensajes[1], mensajes[1].startsWith("No se pudo comprobar"))
        assertEquals(null, e.nueva)
    }

    /**
     * The progress values must never go down and must end at exactly 1f, and the file must reach
     * the full APK size.
     */
    @Test fun descargaInformaElProgresoHastaUno() {
        val avances = mutableListOf<Float>()
        val f = File(ctx.cacheDir, "x/y.apk")
        Api(ctx).descargar("https://apk.example/contenedores/contenedores-1.1.3-prueba.apk", f) { avances += it }
        assertEquals(stubs.tamanoApk.toLong(), f.length())
        assertEquals(1f, avances.last())
        assertEquals(avances.sorted(), avances)
    }

    /**
     * Trace: marcarLeido(12) stores 12. marcarTodo(10) sets the watermark to 10 and empties the
     * set, so 12 reads as new again and 9 as read. marcarTodo(5) is ignored, and marcarLeido(8)
     * falls under the watermark.
     */
    @Test fun marcasDeLeido() {
        val a = aj
        a.marcarLeido(12)
        assertFalse(a.esNuevo(12)); assertTrue(a.esNuevo(11))
        a.marcarTodo(10)
        assertTrue(a.esNuevo(12))   // el conjunto se vacía con la marca de agua
        assertFalse(a.esNuevo(9))
        a.marcarTodo(5)
        assertEquals(10L, a.ultimoLeido)   // nunca retrocede
        a.marcarLeido(8)
        assertTrue(a.leidos.isEmpty())   // por debajo de la marca no se guarda
    }

    /**
     * The specific type "alerta:precita_lista" must land in GRUPO_PRECITA, while "alerta:retraso"
     * lands in GRUPO_ALERTAS. By default the pre-appointment group is off, alerts are on, and
     * night silence is on.
     */
    @Test fun gruposDeAvisoYSusValoresPorDefecto() {
        assertEquals(Ajustes.GRUPO_RECOGER, Ajustes.grupoDe("liberado"))
        assertEquals(Ajustes.GRUPO_LLEGO, Ajustes.grupoDe("recibido"))
        assertEquals(Ajustes.GRUPO_PRECITA, Ajustes.grupoDe("alerta:precita_lista"))
        assertEquals(Ajustes.GRUPO_SALIO, Ajustes.grupoDe("salio"))
        assertEquals(Ajustes.GRUPO_ALERTAS, Ajustes.grupoDe("alerta:retraso"))
        assertFalse(aj.avisoActivo(Ajustes.GRUPO_PRECITA))
        assertTrue(aj.avisoActivo(Ajustes.GRUPO_ALERTAS))
        assertTrue(aj.silencioNoche)
    }
}
