package com.daltaren.contenedores

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * El arranque (no es una prueba: `mvn test -Dtest=Arranque`): Robolectric hace de teléfono y crea
 * la App del manifiesto; los stand-ins de stubs/ hacen de servidores. Entra con la cuenta de Google
 * del stand-in y guarda cada pantalla en target/pantallas/.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque : Banco() {
    @Test fun arrancar() {
        aj.modoConexion = "local"; aj.servidorLocal = stubs.direccion   // el servidor Odoo de la LAN es esta máquina
        val a = abrir()
        println("Pantalla: " + foto(a, "entrar").absolutePath)
        ui.onNodeWithText("Entrar con Google").performClick()
        entregar(android.content.Intent(android.content.Intent.ACTION_VIEW, loginEnNavegador(a)))
        esperarTexto("Odoo")
        println("Pantalla: " + foto(a, "ventas").absolutePath)
    }
}
