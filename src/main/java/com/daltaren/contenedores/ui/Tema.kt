/*
 * Builds the app's look from two fixed Paleta values. TemaApp chooses the dark one unless the
 * theme string is exactly "claro". It copies a few palette entries into a Material3 color scheme
 * for library components, then provides the palette through LocalPaleta so custom composables read
 * their colors from it. colorEtapa maps a container stage name to a palette color and falls back
 * to fg3 for any name it does not list.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Tema de la app: las dos paletas, las esquinas y el color de cada etapa. */
val oscura = Paleta(
    oscuro = true,
    bg = Color(0xFF101214), panel = Color(0xFF181B1F), panel2 = Color(0xFF22262B),
    line = Color(0xFF2C3137), line2 = Color(0xFF3A4047),
    fg = Color(0xFFECEFF2), fg2 = Color(0xFFB3BAC2), fg3 = Color(0xFF7D858F),
    accent = Color(0xFF4C9BFF), navOn = Color(0xFF6AAEFF),
    ok = Color(0xFF3FBF7F), okSoft = Color(0xFF16352A),
    warn = Color(0xFFE0A030), warnSoft = Color(0xFF3A2E14),
    crit = Color(0xFFF0564F), critSoft = Color(0xFF3D1C1B),
    transito = Color(0xFF4C9BFF), puerto = Color(0xFFB07CF0), liberado = Color(0xFF35C2C2),
    recepcion = Color(0xFFE0A030), pedido = Color(0xFF8E98A3),
    odoo = Color(0xFFB4699B), wa = Color(0xFF25D366),
)

/**
 * Mirrors oscura field for field; oscuro = false makes TemaApp start from lightColorScheme().
 */
val clara = Paleta(
    oscuro = false,
    bg = Color(0xFFF6F7F9), panel = Color(0xFFFFFFFF), panel2 = Color(0xFFEDEFF2),
    line = Color(0xFFDDE1E6), line2 = Color(0xFFC9CED5),
    fg = Color(0xFF15181C), fg2 = Color(0xFF4A525C), fg3 = Color(0xFF7A838E),
    accent = Color(0xFF1F6FE0), navOn = Color(0xFF1F6FE0),
    ok = Color(0xFF1E9D5E), okSoft = Color(0xFFDDF4E8),
    warn = Color(0xFFB9780A), warnSoft = Color(0xFFFBEFD5),
    crit = Color(0xFFD93A33), critSoft = Color(0xFFFBE1DF),
    transito = Color(0xFF1F6FE0), puerto = Color(0xFF7A45C8), liberado = Color(0xFF128C8C),
    recepcion = Color(0xFFB9780A), pedido = Color(0xFF6B7480),
    odoo = Color(0xFF875A7B), wa = Color(0xFF128C4A),
)

/**
 * The default oscura applies wherever this is read outside TemaApp. Being static, a new provided
 * value recomposes the whole subtree under the provider rather than only the readers.
 */
val LocalPaleta = staticCompositionLocalOf { oscura }

/**
 * Panels pass the same shape to background and border, so fill and outline follow one corner
 * radius.
 */
val esquina = RoundedCornerShape(8.dp)
val esquina3 = RoundedCornerShape(14.dp)

/** "oscuro" (por defecto) o "claro". */
fun esOscuro(tema: String) = tema != "claro"

@Composable
fun TemaApp(tema: String, contenido: @Composable () -> Unit) {
    // The comparison is case sensitive, so "Claro", "" or any unknown value all give the dark
    // palette.
    val p = if (esOscuro(tema)) oscura else clara
    // Los componentes de material3 (diálogos, hojas, menús) toman sus colores de MaterialTheme.
    val base = if (p.oscuro) darkColorScheme() else lightColorScheme()
    // copy replaces only these roles; every other role keeps the default of the chosen base
    // scheme. Both surface containers get panel, so sheets and menus match the app's own panels.
    MaterialTheme(base.copy(primary = p.accent, background = p.bg, surface = p.panel, onSurface = p.fg,
        surfaceContainerLow = p.panel, surfaceContainer = p.panel, onSurfaceVariant = p.fg2)) {
        // Provided inside MaterialTheme, so contenido can read both LocalPaleta and the Material
        // scheme.
        CompositionLocalProvider(LocalPaleta provides p, content = contenido)
    }
}

/** Color de la etapa del contenedor. */
fun colorEtapa(p: Paleta, etapa: String): Color = when (etapa) {
    "Pedido" -> p.pedido
    "En tránsito" -> p.transito
    "Cita agendada", "Transferido", "Disponible", "En puerto" -> p.puerto
    "Liberado" -> p.liberado
    "En recepción" -> p.recepcion
    "Recepcionado", "Devuelto vacío", "Cerrado" -> p.ok
    else -> p.fg3
}
