/*
 * Draws a panel section with an uppercase title row and, when plegable is true, an arrow button
 * that flips a saved open flag. The flag is passed to the caller's content lambda, which is
 * composed whether the section is open or closed, so the lambda itself decides what to show for
 * each state.
 */
package com.daltaren.contenedores.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.R

@Composable
fun SeccionPlegable(
    titulo: String,
    plegable: Boolean = true,
    contenido: @Composable (Boolean) -> Unit,
) {
    val paleta = LocalPaleta.current
    // Keyed by titulo, so a new title discards the saved flag and starts closed again;
    // rememberSaveable also keeps the flag across configuration changes and activity recreation.
    var abiertoPlegable by rememberSaveable(titulo) { mutableStateOf(false) }

    // animateContentSize comes before padding, so the panel's height change animates when the
    // content lambda adds or drops rows after a toggle.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(paleta.panel, esquina)
            .animateContentSize()
            .padding(start = 12.dp, top = 6.dp, end = 6.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Cabecera con título y botón plegable
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 30.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            T(
                titulo.uppercase(),
                size = 10.5.sp,
                color = paleta.fg3,
                weight = FontWeight.SemiBold,
                modifier = Modifier
                    .weight(1f)
                    .padding(top = 4.dp)
            )
            // esto engloba solo a las opciones plegables
            if (plegable) {
                // A 32 dp tap target around an 18 dp icon, drawn only when plegable is true; with
                // plegable false nothing can flip the flag, so contenido always receives false.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clickable {
                            abiertoPlegable = !abiertoPlegable
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The same arrow is rotated 180 degrees when open rather than swapping
                    // drawables, and the description names the action a tap would take.
                    Icon(
                        painter = painterResource(R.drawable.ic_flecha),
                        contentDescription = if (abiertoPlegable) "Ocultar" else "Ver más",
                        modifier = Modifier
                            .size(18.dp)
                            .rotate(if (abiertoPlegable) 180f else 0f),
                        tint = paleta.fg2
                    )
                }
            }
        }

        Column(
            modifier = Modifier.padding(end = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The flag is handed over, not applied: contenido is composed in both states and reads
            // it to decide what to emit.
            contenido(abiertoPlegable)
        }
    }
}
