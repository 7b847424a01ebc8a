/*
 * Shows one container's photo full screen on black, with share and close buttons in the top-right
 * corner. The image is loaded asynchronously for cntr, and until it arrives only the black
 * background and the buttons are drawn. Tapping anywhere and tapping the close button both leave
 * through e.atras().
 */
package com.daltaren.contenedores.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.daltaren.contenedores.R

@Composable
fun PantallaFoto(e: Estado, cntr: String, odooRef: String?) {
    val p = LocalPaleta.current
    val ctx = LocalContext.current
    // Starts null, so no Image is composed until loading finishes; remember keeps the bitmap
    // across recompositions.
    var bmp by remember { mutableStateOf<Bitmap?>(null) }
    // Keyed on cntr, so a new cntr cancels the running load and starts another; bmp is not cleared
    // meanwhile, so the previous photo stays visible until the new one is assigned.
    LaunchedEffect(cntr) { bmp = bitmap(cargarFoto(e, cntr)) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable { e.atras() },   // tocar la constancia la cierra
        contentAlignment = Alignment.TopStart
    ) {
        bmp?.let {
            // ContentScale.Fit keeps the photo's aspect ratio inside the screen, leaving black
            // bars on the leftover sides.
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "Constancia",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        // Barra fina sobre el visor: compartir + cerrar.
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            MiniBoton(R.drawable.ic_compartir, p.fg) {
                // If fotos has no entry for cntr, this tap does nothing.
                fotos[cntr]?.let { compartir(ctx, cntr, odooRef, it) } // reusa la cache del visor
            }
            MiniBoton(R.drawable.ic_cerrar, p.fg) { e.atras() }
        }
    }
}
