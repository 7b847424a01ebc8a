/*
 * Provides tap-to-copy text for Compose screens: Copiable captures the clipboard, context and
 * haptic locals during composition, then on each click puts `copia` on the clipboard, vibrates
 * with a long-press pattern and shows a short Toast naming `que`. Codigo wraps it for container
 * codes in monospace.
 */
package com.daltaren.contenedores.ui

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Texto que al tocarse copia `copia` al portapapeles, vibra y avisa con un Toast.
 */
@Composable
fun Copiable(
    texto: String,
    que: String,
    copia: String = texto,
    size: TextUnit = 13.sp,
    weight: FontWeight = FontWeight.Normal,
    color: Color = LocalPaleta.current.fg,
    mono: Boolean = false,
    maxLines: Int = 1,
    modifier: Modifier = Modifier,
) {
    // Captured here because the click lambda runs outside composition and cannot read
    // CompositionLocals itself.
    val clip = LocalClipboardManager.current
    val ctx = LocalContext.current
    val h = LocalHapticFeedback.current
    T(
        texto, size = size, weight = weight, color = color, mono = mono, maxLines = maxLines,
        modifier = modifier.clickable {
            // Copies `copia`, not `texto`; the two match unless the caller passes a different
            // value.
            clip.setText(AnnotatedString(copia))
            h.performHapticFeedback(HapticFeedbackType.LongPress)
            Toast
                .makeText(ctx, "Copiado $que", Toast.LENGTH_SHORT).show()
        },
    )
}

@Composable
fun Codigo(cntr: String, size: TextUnit = 14.sp, weight: FontWeight = FontWeight.Bold, color: Color = LocalPaleta.current.fg) {
    // The shown code is also what gets copied, limited to one line by default.
    Copiable(cntr, "código de contenedor", size = size, weight = weight, color = color, mono = true)
}
