/*
 * Root Compose screen of the app, with helpers that open the phone dialer and WhatsApp. Raiz reads
 * an Estado and picks one of three views: Google sign-in, the fingerprint lock, or the tabbed
 * content with a bottom bar and full-screen layers stacked over it. PantallaEntrar calls the
 * pedirHuella callback it receives, and a successful check sets e.desbloqueado, which switches
 * Raiz to the content. DialogoActualizacion is drawn last so it sits above everything, and it only
 * shows while e.nueva is set.
 */
package com.daltaren.contenedores.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.R

/**
 * pedirHuella takes a success callback and an error callback that receives a message; Raiz only
 * passes it, and abrirLogin, on to PantallaEntrar.
 */
@Composable
fun Raiz(e: Estado, pedirHuella: ((() -> Unit), ((String) -> Unit)) -> Unit, abrirLogin: () -> Unit) {
    val p = LocalPaleta.current
    Box(Modifier.fillMaxSize().background(p.bg)) {
        // The session is checked before the lock, so without a session the Google sign-in shows
        // even if desbloqueado is already true.
        when {
            // aún no hay sesión (nunca, o se cerró): entrada con Google
            !e.conSesion -> PantallaEntrar(e, false, pedirHuella, abrirLogin)
            // hay sesión pero falta el escudo biométrico antes del contenido
            !e.desbloqueado -> PantallaEntrar(e, true, pedirHuella, abrirLogin)
            else -> {
                // back del sistema: sube por las capas; en ventas el back se cede al SO
                BackHandler(enabled = e.capas.isNotEmpty() || e.tab != "ventas") { e.atras() }
                // la insignia refleja los números reales al entrar
                LaunchedEffect(Unit) { e.refrescarInsignia() }
                // statusBarsPadding keeps the tabs and bottom bar clear of the status bar, while
                // the layers below are drawn on the full Box.
                Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    // weight(1f) gives the tab content all the height the bottom bar leaves free.
                    Box(Modifier.weight(1f)) {
                        // Any tab value not listed here, including "ventas", shows PantallaVentas.
                        when (e.tab) {
                            "inicio" -> PantallaInicio(e)
                            "avisos" -> PantallaAvisos(e)
                            "mas" -> PantallaAjustes(e, raiz = true)
                            else -> PantallaVentas(e)
                        }
                    }
                    // Switching tab empties the layer stack, so the chosen tab is not left hidden
                    // under an open layer.
                    NavInferior(e.tab, e.insignia) { e.capas.clear(); e.tab = it }
                }
                // pila de capas: cada una cubre toda la pantalla
                e.capas.forEach { capa ->
                    Box(Modifier.fillMaxSize().background(p.bg).clickable(enabled = false) { }) {
                        // Layers are drawn in list order, so the last element of capas is on top
                        // and is the one the user sees.
                        when (capa) {
                            is Capa.Foto -> PantallaFoto(e, capa.cntr, capa.odooRef)
                            is Capa.Detalle -> PantallaDetalle(e, capa.cntr)
                            Capa.Ajustes -> PantallaAjustes(e)
                            Capa.Buscar -> PantallaBuscar(e)
                        }
                    }
                }
            }
        }
        // aviso de versión nueva, sobre todo lo demás
        DialogoActualizacion(e)
    }
}

/**
 * With bloqueado false this is the Google sign-in; with it true there is a session and only the
 * fingerprint is asked.
 */
@Composable
fun PantallaEntrar(e: Estado, bloqueado: Boolean, pedirHuella: ((() -> Unit), ((String) -> Unit)) -> Unit, abrirLogin: () -> Unit) {
    val p = LocalPaleta.current
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on pedirHuella and e, so the same lambda is reused across recompositions. Success
    // clears the local error and unlocks, and failure stores the message to show below.
    val huella = remember(pedirHuella, e) {
        { pedirHuella({ e.desbloqueado = true; error = null }, { m -> error = m }) }
    }
    // al bloquear: el lector de huella al instante
    LaunchedEffect(bloqueado) { if (bloqueado) huella() }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(64.dp).background(p.panel, esquina3).border(1.dp, p.line, esquina3),
            contentAlignment = Alignment.Center,
        ) { Ico(R.drawable.ic_camion, p.fg, size = 30) }
        Spacer(Modifier.height(14.dp))
        T("Contenedores", size = 20.sp, weight = FontWeight.SemiBold)
        Spacer(Modifier.height(40.dp))
        // The lock view offers the fingerprint again on tap, or drops the session so another
        // account can sign in.
        if (bloqueado) {
            Box(
                Modifier.size(84.dp).border(1.dp, p.line, esquina3).clickable { huella() },
                contentAlignment = Alignment.Center,
            ) { Ico(R.drawable.ic_huella, p.fg, size = 40) }
            Spacer(Modifier.height(12.dp))
            T("Toca para entrar", size = 13.sp, color = p.fg2)
            Spacer(Modifier.height(36.dp))
            // otra cuenta de Google: caduca la sesión y abre el login
            T("Entrar con otra cuenta de Google", size = 13.sp, color = p.fg2,
                modifier = Modifier.clickable { e.sesionCaducada(); abrirLogin() }.padding(10.dp))
        } else {
            T("Entra con tu cuenta de Google autorizada. Después bastará la huella.",
                size = 13.sp, color = p.fg2, align = TextAlign.Center, modifier = Modifier.widthIn(max = 300.dp))
            Spacer(Modifier.height(22.dp))
            // While e.entrando is true the button shows "Entrando…" and ignores taps, so sign-in
            // is not opened twice.
            Boton(
                texto = if (e.entrando) "Entrando…" else "Entrar con Google",
                modifier = Modifier.fillMaxWidth().widthIn(max = 320.dp).height(46.dp),
                onClick = { if (!e.entrando) abrirLogin() },
            )
        }
        // A fingerprint error takes precedence over e.errorLogin.
        val err = error ?: e.errorLogin
        if (err != null) {
            Spacer(Modifier.height(18.dp))
            T(err, size = 12.5.sp, color = p.crit, align = TextAlign.Center)
        }
    }
}

/**
 * A negative e.descarga means no download is running. A value of 0 or more is the progress
 * fraction shown in the bar.
 */
@Composable
fun DialogoActualizacion(e: Estado) {
    val v = e.nueva ?: return
    val p = LocalPaleta.current
    AlertDialog(
        onDismissRequest = { if (e.descarga < 0f) e.nueva = null }, // la descarga no se cancela a medias
        confirmButton = { TextButton(onClick = { if (e.descarga < 0f) e.instalar(v) }) { T("Instalar", color = p.navOn) } },
        dismissButton = { TextButton(onClick = { e.nueva = null }) { T("Ahora no", color = p.fg2) } },
        title = { Text("Nueva versión ${v.nombre}", color = p.fg, fontSize = 17.sp) },
        containerColor = p.panel,
        shape = esquina3,
        text = { Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            T(v.notas ?: "Hay una versión nueva de la app.", size = 13.sp, color = p.fg2)
            if (e.descarga >= 0f) LinearProgressIndicator(
                progress = { e.descarga }, modifier = Modifier.fillMaxWidth(), color = p.navOn, trackColor = p.panel2,
            )
            e.errorDescarga?.let { T(it, size = 12.sp, color = p.crit) }
        } },
    )
}

/** Intents nativos: marcador con el número limpio y chat de WhatsApp. */
fun llamar(ctx: Context, tel: String) {
    // runCatching drops any failure from startActivity, such as no app handling the intent. Only
    // digits and '+' are kept, so "+34 600-123 456" dials "+34600123456".
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel.filter { it.isDigit() || it == '+' })))
    }
}
fun whatsapp(ctx: Context, tel: String) {
    runCatching {
        // telWhatsapp strips everything but digits and then a leading "00", so "0034 600 123 456"
        // gives wa.me/34600123456 and "+34 600…" gives 34600….
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${telWhatsapp(tel)}")))
    }
}

/** Número para wa.me: sólo dígitos, sin el prefijo internacional "00". */
fun telWhatsapp(tel: String): String = tel.filter { it.isDigit() }.removePrefix("00")

/**
 * Returns the pair (call, WhatsApp). Each lambda is remembered for the current Context, so callers
 * get the same instances across recompositions.
 */
@Composable
fun acciones(): Pair<(String) -> Unit, (String) -> Unit> {
    val ctx = LocalContext.current
    return remember(ctx) { { t: String -> llamar(ctx, t) } } to remember(ctx) { { t: String -> whatsapp(ctx, t) } }
}
