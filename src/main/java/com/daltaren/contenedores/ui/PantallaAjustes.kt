/*
 * Builds the settings screen on top of Estado and its Ajustes store. Each setting control writes
 * the new value to aj and also to a remembered local copy, and the screen redraws from those
 * copies rather than reading aj again. The theme chips, connection test, Odoo logout, update check
 * and account logout call methods on Estado instead. Every section sits in one scrolling column
 * under a top bar, which has no back arrow when raiz is true.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.data.Ajustes

/** Ajustes: tema, grupos de avisos, conexión con Odoo, versión y cuenta. En la pestaña "Más" va sin flecha atrás. */
@Composable
fun PantallaAjustes(e: Estado, raiz: Boolean = false) {
    val p = LocalPaleta.current
    val aj = e.aj
    // These copies are read from aj only on first composition, because remember has no key; a
    // change made to aj elsewhere while the screen is shown does not appear here.
    var silencio by remember { mutableStateOf(aj.silencioNoche) }
    // Maps each key in GRUPOS to its current on/off state. A toggle replaces the whole map with a
    // copy that holds the new entry, and that new map is what triggers the redraw.
    var grupos by remember { mutableStateOf(GRUPOS.keys.associateWith { aj.avisoActivo(it) }) }
    var modo by remember { mutableStateOf(aj.modoConexion) }
    var servidor by remember { mutableStateOf(aj.servidorLocal) }
    var probando by remember { mutableStateOf(false) }
    var probado by remember { mutableStateOf(false) }
    var mensaje by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        BarraSuperior(if (raiz) "Más" else "Ajustes", atras = if (raiz) null else ({ e.atras() }))
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Seccion("Tema") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip("Oscuro", on = esOscuro(e.tema)) { e.cambiarTema("oscuro") }
                    Chip("Claro", on = !esOscuro(e.tema)) { e.cambiarTema("claro") }
                }
            }
            Seccion("Avisos") {
                GRUPOS.forEach { (g, nombre) ->
                    Interruptor(nombre, grupos[g] == true) { aj.setAviso(g, it); grupos = grupos + (g to it) }
                }
                Interruptor("Silencio de noche (22–07), salvo urgentes", silencio) { aj.silencioNoche = it; silencio = it }
            }
            Seccion("Conexión con Odoo") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("auto" to "Automática", "local" to "Local", "remoto" to "Remota").forEach { (k, t) ->
                        Chip(t, on = modo == k) { aj.modoConexion = k; modo = k }
                    }
                }
                T("Servidor local", 12.sp, p.fg3)
                Campo(servidor, { servidor = it; aj.servidorLocal = it }, Ajustes.SERVIDOR_LOCAL_DEFECTO)
                // probando shows "Probando…" until the callback passed to probarConexion runs.
                // That callback also sets probado, so the result line appears only after the first
                // test has finished.
                Boton(if (probando) "Probando…" else "Probar conexión") { probando = true; e.probarConexion { probando = false; probado = true } }
                // After that first test, the line reads e.conexion again on each recomposition,
                // e.g. "Local · 35 ms", or just "Remota" when latenciaMs is null.
                if (probado) e.conexion.let { c ->
                    T((if (c.local) "Local" else "Remota") + (c.latenciaMs?.let { " · $it ms" } ?: ""), 12.sp, p.fg2)
                }
                // Prefers e.usuarioOdoo and falls back to e.odoo.usuario. With neither, the user
                // line and the logout button are hidden.
                val u = e.usuarioOdoo ?: e.odoo.usuario
                if (u != null) {
                    T("Usuario de Odoo: ${u.nombre}", 12.5.sp)
                    Boton("Salir de Odoo", p.crit) { e.salirDeOdoo() }
                }
            }
            Seccion("Versión") {
                T("Contenedores 1.1.3-prueba", 12.5.sp)
                // Clearing mensaje first hides the previous result until the callback delivers a
                // new one.
                Boton("Buscar actualización") { mensaje = null; e.buscarActualizacion { mensaje = it } }
                mensaje?.let { T(it, 12.sp, p.fg2) }
            }
            Seccion("Cuenta") {
                // listOfNotNull skips a missing name or email, so only the values present get a
                // line.
                listOfNotNull(aj.nombre, aj.email).forEach { T(it, 12.5.sp) }
                Boton("Salir", p.crit) { e.salir() }
            }
        }
    }
}

/** Grupos de avisos con su nombre. */
private val GRUPOS = linkedMapOf(
    Ajustes.GRUPO_RECOGER to "Listos para recoger",
    Ajustes.GRUPO_LLEGO to "Llegadas al almacén",
    Ajustes.GRUPO_PRECITA to "Pre-cita lista",
    Ajustes.GRUPO_SALIO to "Salidas",
    Ajustes.GRUPO_ALERTAS to "Alertas",
)

@Composable
private fun Interruptor(texto: String, on: Boolean, onCambio: (Boolean) -> Unit) {
    // Tapping the row passes the opposite of on. The Switch reports its own new value through the
    // same callback.
    Row(Modifier.clickable { onCambio(!on) }, verticalAlignment = Alignment.CenterVertically) {
        T(texto, 13.sp, modifier = Modifier.weight(1f))
        Switch(on, onCambio)
    }
}
