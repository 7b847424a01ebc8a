/*
 * Shows the day's sales screen: a top bar with the connection chip and settings button, tabs, a
 * day selector, then one of three bodies chosen by session state. With no session it shows the
 * Odoo login, and with a known user lacking sales permission it shows a notice plus a way to
 * switch user. Otherwise a status line sits above a pull-to-refresh area holding the selected
 * tab's content. All state arrives as parameters and every action leaves through callbacks, so the
 * caller owns loading, refreshing and the chosen day.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.R
import com.daltaren.contenedores.data.EstadoConexion
import com.daltaren.contenedores.data.UsuarioOdoo
import java.time.LocalDate

// ─── VENTAS — resumen del día desde Odoo ──────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VentasVista(
    fecha: LocalDate,
    sub: String,
    datos: DatosVentas?,
    cargando: Boolean,
    error: String?,
    conexion: EstadoConexion,
    usuario: UsuarioOdoo?,
    conSesion: Boolean,
    porUnidades: Boolean,
    entrando: Boolean = false,
    errorLogin: String? = null,
    onSub: (String) -> Unit = {},
    onDia: (LocalDate) -> Unit = {},
    onActualizar: () -> Unit = {},
    onPorUnidades: (Boolean) -> Unit = {},
    onConexion: () -> Unit = {},
    onAjustes: () -> Unit = {},
    onEntrar: (String, String) -> Unit = { _, _ -> },
    onSalirOdoo: () -> Unit = {},
) {
    val p = LocalPaleta.current
    Column(Modifier.fillMaxSize()) {
        BarraSuperior("Ventas") {
            ChipConexion(conexion, onConexion)
            Spacer(Modifier.width(4.dp))
            BotonIcono(R.drawable.ic_menu) { onAjustes() }
        }
        // The keys "hoy", "top" and "cat" are the values of sub matched below; any other key falls
        // through to the day summary.
        Pestanas(listOf("hoy" to "Hoy", "top" to "Más vendidos", "cat" to "Categorías"), sub, onSub)
        Spacer(Modifier.height(8.dp))
        SelectorDia(fecha, onDia)
        // The checks run in order, so a missing session wins over permissions; with a session but
        // a null usuario, the data view is shown.
        if (!conSesion) {
            LoginOdooVista(entrando, errorLogin, onEntrar)
        } else if (usuario != null && !usuario.puedeVerVentas) {
            // Sesión abierta pero sin permiso para ver ventas
            Column(
                Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                T(
                    "Tu usuario de Odoo (" + usuario.login +
                        ") no tiene permiso para ver el resumen de ventas. Hace falta admin o supervisor.",
                    13.sp, p.fg2, align = TextAlign.Center
                )
                Boton("Entrar con otro usuario", onClick = { onSalirOdoo() })
            }
        } else {
            // A local copy lets the nullable datos be smart-cast in the branches below.
            val d = datos
            // Línea de estado: cargando, error, datos guardados o en vivo
            T(
                when {
                    // With no data, not loading and a null error, the status line is empty.
                    d == null -> if (cargando) "Cargando…" else error ?: ""
                    !d.enVivo -> "Sin conexión · datos de " + Fecha.haceMs(d.guardadoMs)
                    else -> "Actualizado " + Fecha.haceMs(d.guardadoMs) +
                        (if (fecha == LocalDate.now()) " · se refresca cada 3 min" else "")
                },
                10.5.sp,
                when {
                    // Saved offline data is flagged as a warning, and the error colour is used
                    // only when there is no data at all.
                    d != null && !d.enVivo -> p.warn
                    d == null && error != null -> p.crit
                    else -> p.fg3
                },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 6.dp),
                align = TextAlign.Center
            )
            // The spinner shows only for a refresh over existing data; the first load is reported
            // by the status line instead, and weight(1f) gives this box the remaining height.
            PullToRefreshBox(
                isRefreshing = cargando && d != null,
                onRefresh = onActualizar,
                modifier = Modifier.weight(1f)
            ) {
                if (d == null) {
                    // A scrollable child lets the pull gesture reach PullToRefreshBox even when
                    // there is only a message to show.
                    LazyColumn(Modifier.fillMaxSize()) {
                        item {
                            T(
                                error ?: "Toca el botón de actualizar para obtener las ventas.", 12.sp, p.fg3,
                                modifier = Modifier.padding(16.dp), align = TextAlign.Center
                            )
                        }
                    }
                } else {
                    // Only the day view gets the whole DatosVentas; the other two tabs receive
                    // just d.resumen.
                    when (sub) {
                        "top" -> MasVendidosVista(d.resumen, porUnidades, onPorUnidades)
                        "cat" -> CategoriasVista(d.resumen)
                        else -> VentasHoyVista(d)
                    }
                }
            }
        }
    }
}
