package com.daltaren.contenedores

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * El arranque (no es una prueba: `mvn test -Dtest=Arranque`): Robolectric hace de teléfono y crea
 * la App del manifiesto; los stand-ins de stubs/ hacen de servidores. Entra con la cuenta de Google
 * del stand-in y con el usuario de Odoo del stand-in, y guarda cada pantalla en target/pantallas/.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class Arranque : Banco() {
    @Test fun arrancar() {
        aj.modoConexion = "local"; aj.servidorLocal = stubs.direccion   // el servidor Odoo de la LAN es esta máquina
        val a = abrir()
        println("Pantalla: " + foto(a, "1-entrar").absolutePath)
        ui.onNodeWithText("Entrar con Google").performClick()
        entregar(Intent(Intent.ACTION_VIEW, loginEnNavegador(a)))
        esperarTexto("Usuario de Odoo")
        println("Pantalla: " + foto(a, "2-ventas").absolutePath)
        ui.onAllNodes(hasSetTextAction())[0].performTextInput("admin")
        ui.onAllNodes(hasSetTextAction())[1].performTextInput("admin123")
        ui.onNodeWithText("Entrar").performClick()
        esperarTexto("Esperado en efectivo")
        println("Pantalla: " + foto(a, "3-ventas-del-dia").absolutePath)
        ui.onNodeWithText("Contenedores").performClick()
        esperarTexto("Actualizado")
        println("Pantalla: " + foto(a, "4-contenedores").absolutePath)
    }
}
