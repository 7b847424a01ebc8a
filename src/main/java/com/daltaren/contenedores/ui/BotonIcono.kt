/*
 * Draws a 42 dp tappable icon and, for positive counts, overlays a circular top-right badge capped
 * at 99+.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Icon button with an optional count badge in its top-right corner.
@Composable
fun BotonIcono(id: Int, insignia: Int = 0, onClick: () -> Unit) {
    val p = LocalPaleta.current
    // The whole box is the click target, so taps on the badge also fire onClick.
    Box(Modifier.size(42.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Ico(id, p.fg2)
        // Zero or negative counts, including the default, draw no badge.
        if (insignia > 0) {
            // The 16 dp minimum height and width keep a single digit circular, while the
            // horizontal padding stretches wider text into a pill.
            Box(
                Modifier.align(Alignment.TopEnd).padding(top = 6.dp, end = 5.dp)
                    .heightIn(min = 16.dp).widthIn(min = 16.dp)
                    .background(p.crit, CircleShape).padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // For example, 150 shows 99+ while 42 shows 42.
                T(if (insignia > 99) "99+" else insignia.toString(),
                    size = 9.5.sp, color = Color.White, weight = FontWeight.Bold)
            }
        }
    }
}
