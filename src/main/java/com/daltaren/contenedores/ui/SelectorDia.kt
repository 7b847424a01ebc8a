/*
 * Shows a row for stepping through days. The back button reports the day before. Tapping the
 * centred label reports today. The forward box reports the next day, but only while the shown date
 * is before today. The row keeps no state, so the caller must feed each date from onDia back in as
 * fecha.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.R
import java.time.LocalDate

/** Selector de día: ‹ día anterior · día siguiente › con el día al centro (tocarlo vuelve a hoy). */
@Composable
fun SelectorDia(fecha: LocalDate, onDia: (LocalDate) -> Unit) {
    // Palette colours come from the composition local: fg2 tints the active arrows, and panel2 and
    // line draw the forward box.
    val p = LocalPaleta.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Going back has no lower limit, so from the 10th it always reports the 9th.
        MiniBoton(R.drawable.ic_atras, p.fg2) { onDia(fecha.minusDays(1)) }
        // weight(1f) lets the label fill the width between the two buttons, which pushes the
        // forward box to the right edge.
        T(
            s = Fecha.etiquetaDia(fecha),
            size = 13.sp,
            weight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f).clickable { onDia(LocalDate.now()) },
            align = TextAlign.Center
        )
        // Solo se puede avanzar mientras el día mostrado sea anterior a hoy
        val hayManana = fecha.isBefore(LocalDate.now())
        // The forward box is built inline so its click can be disabled when fecha is today or
        // later.
        Box(
            Modifier
                .size(34.dp)
                .background(p.panel2, esquina)
                .border(1.dp, p.line, esquina)
                .clickable(enabled = hayManana) { onDia(fecha.plusDays(1)) },
            contentAlignment = Alignment.Center
        ) {
            // The arrow is drawn in the line colour when disabled, matching the border.
            Icon(
                painter = painterResource(R.drawable.ic_flecha),
                contentDescription = "Día siguiente",
                tint = if (hayManana) p.fg2 else p.line,
                modifier = Modifier.size(17.dp).rotate(-90f)
            )
        }
    }
}
