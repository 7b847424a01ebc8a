/*
 * Shared Compose building blocks whose colour defaults come from LocalPaleta: a styled text, a
 * tinted icon, and a top bar that combines the text with BotonIcono and caller-supplied actions in
 * one row.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daltaren.contenedores.R

// Text with the app's own style; line height is 1.35 times the font size.
@Composable
fun T(s: String, size: TextUnit = 13.sp, color: Color = LocalPaleta.current.fg,
      weight: FontWeight = FontWeight.Normal, mono: Boolean = false, maxLines: Int = Int.MAX_VALUE,
      modifier: Modifier = Modifier, align: TextAlign? = null) {
    // Long text is ellipsised only when the caller sets maxLines, because the default allows
    // unlimited lines. At 13.sp the line height is 17.55sp.
    Text(
        text = s, modifier = modifier, textAlign = align,
        overflow = TextOverflow.Ellipsis, maxLines = maxLines,
        style = TextStyle(
            color = color, fontSize = size, fontWeight = weight,
            fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
            lineHeight = size * 1.35
        )
    )
}

/**
 * The icon has a null content description, so accessibility services skip it; the size is in dp,
 * 20.dp by default.
 */
@Composable
fun Ico(id: Int, tint: Color = LocalPaleta.current.fg2, size: Int = 20) =
    Icon(painterResource(id), null, Modifier.size(size.dp), tint)

@Composable
fun BarraSuperior(titulo: String, atras: (() -> Unit)? = null,
                  acciones: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Without a back action, an 8dp spacer keeps the title off the row's edge.
        if (atras != null) BotonIcono(R.drawable.ic_atras, onClick = atras)
        else Spacer(Modifier.width(8.dp))
        // weight(1f) gives the title all leftover width, pushing the actions to the right end;
        // long titles are cut to one ellipsised line.
        T(titulo, 17.sp, weight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f).padding(start = 4.dp))
        acciones()
    }
}
