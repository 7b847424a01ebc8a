package com.daltaren.contenedores.ui

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

/**
 * Texto que al tocarse copia `copia` al portapapeles, vibra y avisa con un Toast.
 */
@Composable
fun Copiable(
    texto: String,
    que: String,
    copia: String = texto,
    size: androidx.compose.ui.unit.TextUnit = 13.sp,
    weight: androidx.compose.ui.text.font.FontWeight = androidx.compose.ui.text.font.FontWeight.Normal,
    color: androidx.compose.ui.graphics.Color = LocalPaleta.current.fg,
    mono: Boolean = false,
    maxLines: Int = 1,
    modifier: Modifier = Modifier,
) {
    // Clipboard, context and haptics are read here during composition because CompositionLocal
    // values cannot be read inside the non-composable click callback.
    val clip = androidx.compose.ui.platform.LocalClipboardManager.current
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val h = androidx.compose.ui.platform.LocalHapticFeedback.current
    T(
        texto, size = size, weight = weight, color = color, mono = mono, maxLines = maxLines,
        modifier = modifier.clickable {
            // Copies `copia`, which defaults to `texto` but may differ from what is shown.
            clip.setText(androidx.compose.ui.text.AnnotatedString(copia))
            h.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
            android.widget.Toast
                .makeText(ctx, "Copiado $que", android.widget.Toast.LENGTH_SHORT).show()
        },
    )
}

/**
 * Shows a container code in monospace; tapping copies exactly the shown string.
 */
@Composable
fun Codigo(cntr: String, size: androidx.compose.ui.unit.TextUnit = 14.sp, weight: androidx.compose.ui.text.font.FontWeight = androidx.compose.ui.text.font.FontWeight.Bold, color: androidx.compose.ui.graphics.Color = LocalPaleta.current.fg) {
    Copiable(cntr, "código de contenedor", size = size, weight = weight, color = color, mono = true)
}
