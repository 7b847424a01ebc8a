/*
 * Draws the detail screen for one container from a nullable Detalle, showing a loading or error
 * message until it arrives. The content is one scrolling column of sections: a header with the
 * code, stage and category tags and Odoo reference, then alerts, driver and transport, products,
 * timeline, and proof with pre-appointment and photo. Each SeccionPlegable is collapsible only
 * when it has extra content, and its lambda receives whether it is open, which decides the extra
 * rows it draws. Back, photo, share, call and WhatsApp actions are callbacks taking the Item or a
 * phone number, so the only state held here is the scroll position.
 */
package com.daltaren.contenedores.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.R
import com.daltaren.contenedores.data.Detalle
import com.daltaren.contenedores.data.Item

/*
 * Pantalla de detalle: barra superior, cabecera con el código, alertas, chofer y
 * transporte, productos, línea de tiempo y constancia/pre-cita.
 */
@Composable
fun DetalleVista(
    detalle: Detalle?, error: String?, enVivo: Boolean, foto: Bitmap?, fotoEstado: String,
    atras: () -> Unit = {}, abrirFoto: (Item) -> Unit = {}, compartir: (Item) -> Unit = {},
    onLlamar: (String) -> Unit = {}, onWhatsapp: (String) -> Unit = {},
) {
    // Palette read from the composition local; every color below comes from it.
    val p = LocalPaleta.current

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // The top bar is drawn before the null check, so back stays reachable while loading or on
        // error.
        BarraSuperior("", atras)
        if (detalle == null) {
            // A null error means the data is still loading; otherwise the error text replaces the
            // content.
            Vacio(if (error == null) "Cargando…" else error)
            // Leaves only the outer Column lambda, so none of the sections below are composed.
            return@Column
        }
        val item = detalle.item
        // Padding after verticalScroll sits inside the scrolled content, so the last section
        // clears the navigation bar plus 20dp.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp)
                .navigationBarsPadding()
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(
                Modifier.padding(horizontal = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Codigo(item.cntr, 24.sp)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A delayed item overrides the stage color with the critical color.
                    Etiqueta(
                        item.etapa,
                        if (item.retraso) p.crit else colorEtapa(p, item.etapa),
                    )
                    // Categories missing from CATEGORIAS show their raw key.
                    item.categoria?.let { Etiqueta(CATEGORIAS[it] ?: it, p.pedido) }
                    item.odooRef?.let { r ->
                        T("●", 12.sp, p.odoo)
                        Copiable(r, "pedido de Odoo", size = 12.sp, weight = FontWeight.SemiBold,
                            color = p.odoo, mono = true)
                    }
                }
                // Shown when enVivo is false, to mark the data as the saved copy.
                if (!enVivo) T("Sin conexión: datos guardados", 11.sp, p.warn)
            }

            // One line per alert, with etiqueta as fallback text; critical alerts use the critical
            // colors, all others the warning ones.
            for (a in detalle.alertas) {
                AvisoLinea(
                    a.mensaje ?: a.etiqueta,
                    if (a.critica) p.crit else p.warn,
                    if (a.critica) p.critSoft else p.warnSoft,
                )
            }

            // The section appears if any of driver, plate or carrier is set; hayMas alone decides
            // whether it can expand.
            if (item.chofer != null || item.matricula != null || item.transportista != null) {
                // Empresa, salida, llegada prevista y almacén solo se muestran al desplegar.
                val hayMas = listOf(item.transportista, item.salida, item.llegadaPrevista, item.almacen)
                    .any { it != null }
                SeccionPlegable("Chofer y transporte", plegable = hayMas) { abierto ->
                    if (item.chofer != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Copiable(nombreCompleto(item.chofer), "nombre del chofer", size = 14.sp,
                                    weight = FontWeight.SemiBold, maxLines = 2)
                                Row(verticalAlignment = Alignment.Top) {
                                    // La CI y el teléfono van en una sola fila.
                                    detalle.ci?.let {
                                        T("CI ", 12.sp, p.fg3)
                                        Copiable(it, "CI del chofer", size = 12.sp, color = p.fg3, mono = true)
                                    }
                                    // The separator appears only when both CI and phone are
                                    // present.
                                    if (detalle.ci != null && item.telefono != null) T(" · ", 12.sp, p.fg3)
                                    item.telefono?.let {
                                        Copiable(it, "teléfono", size = 12.sp, color = p.fg3, mono = true)
                                    }
                                    // With neither CI nor phone the row reads "Sin teléfono"
                                    // instead of staying empty.
                                    if (detalle.ci == null && item.telefono == null) T("Sin teléfono", 12.sp, p.fg3)
                                }
                            }
                            // Both buttons pass the raw phone string to their callbacks and appear
                            // only when a phone exists.
                            item.telefono?.let {
                                Boton("Llamar", ico = R.drawable.ic_tel) { onLlamar(it) }
                                Spacer(Modifier.width(6.dp))
                                Boton("WA", color = p.wa, ico = R.drawable.ic_chat) { onWhatsapp(it) }
                            }
                        }
                    }
                    KV("Chapa", item.matricula, true)
                    val pago = detalle.pagoCup?.let { "${Num.n(it)} CUP" }
                    KV("Pago pactado", pago)
                    // A positive amount shows litres, zero or below shows "Sí", and null leaves
                    // the value empty.
                    val comb = detalle.combustible?.let { if (it > 0) "${Num.n(it)} L" else "Sí" }
                    KV("Combustible", comb)
                    // These rows are drawn only when the section is open.
                    if (abierto) {
                        KV("Empresa", item.transportista, true, "empresa de transporte")
                        KV("Salió", Fecha.dia(item.salida))
                        KV("Llegada prevista", Fecha.dia(item.llegadaPrevista))
                        KV("Almacén", item.almacen)
                    }
                }
            }

            // Factura, pedido, B/L, buque y sello solo se muestran al desplegar.
            val hayDocumentos = listOf(item.factura, item.odooRef, detalle.bl, detalle.buque, detalle.sello)
                .any { it != null }
            // hayDocumentos includes odooRef, so the Odoo reference shown in the header also
            // appears here once expanded.
            SeccionPlegable("Productos", plegable = hayDocumentos) { abierto ->
                item.proveedor?.let {
                    Copiable(it, "proveedor", size = 13.sp, weight = FontWeight.Medium, color = p.fg2)
                }
                // A thin divider goes before every product except the first.
                item.productos.forEachIndexed { i, pr ->
                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(p.line2))
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Copiable(pr.nombre, "producto", size = 16.sp, weight = FontWeight.SemiBold,
                            maxLines = 3, modifier = Modifier.weight(1f))
                        Column(Modifier.padding(start = 12.dp), horizontalAlignment = Alignment.End) {
                            T(Num.n(pr.cantidad), 20.sp, weight = FontWeight.Bold, mono = true)
                            pr.unidad?.let { T(it, 11.sp, p.fg3) }
                        }
                    }
                }
                // An empty product list shows this text instead of rows.
                if (item.productos.isEmpty()) T("Sin productos en el pedido", 13.sp, p.fg3)
                if (abierto) {
                    // A heavier line separates the document rows from the products.
                    Box(Modifier.fillMaxWidth().height(1.dp).background(p.line))
                    KV("Factura", item.factura, true)
                    KV("Pedido Odoo", item.odooRef, true, "pedido de Odoo")
                    KV("B/L", detalle.bl, true, "B/L")
                    KV("Buque", detalle.buque, true)
                    KV("Sello", detalle.sello, true)
                }
            }

            val tl = detalle.timeline
            // Index of the last done step, or -1 when none is done; -1 then marks no step as
            // current.
            val actual = tl.indexOfLast { it.hecho }
            // Clamped to 0 so the collapsed window starts at the first step when nothing is done.
            val desdeFijo = maxOf(actual, 0)
            // Plegada solo se ven el paso actual y el siguiente.
            val ficha = (desdeFijo..minOf(desdeFijo + 1, tl.lastIndex)).toSet()
            // Collapsible only when steps exist outside the window, so a timeline of one or two
            // steps never expands.
            SeccionPlegable("Línea de tiempo", plegable = tl.size > ficha.size) { abierto ->
                tl.forEachIndexed { i, s ->
                    if (!abierto && i !in ficha) return@forEachIndexed
                    Row(verticalAlignment = Alignment.Top) {
                        val m = Modifier.padding(top = 4.dp).size(10.dp)
                        // The current step is filled with the stage color (critical if delayed),
                        // other done steps are filled grey, and pending steps are hollow rings.
                        val marca = when {
                            i == actual -> m.background(
                                if (item.retraso) p.crit else colorEtapa(p, item.etapa), CircleShape)
                            s.hecho -> m.background(p.fg3, CircleShape)
                            else -> m.border(1.5.dp, p.line, CircleShape)
                        }
                        Box(marca)
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            // Done steps use the main text color; the current one is also bold.
                            T(s.etiqueta, 13.sp,
                                if (s.hecho) p.fg else p.fg3,
                                if (i == actual) FontWeight.Bold else FontWeight.Normal)
                            s.detalle?.let { T(it, 11.sp, p.fg3, maxLines = 2) }
                        }
                        // A step without a date shows an em dash.
                        T(Fecha.dia(s.fecha) ?: "—", 11.5.sp,
                            if (s.hecho) p.fg2 else p.fg3)
                    }
                }
            }

            // The section needs a constancia flag, a pre-appointment or a reference; it can expand
            // only when a photo is loaded.
            if (detalle.constancia || detalle.precita != null || detalle.referencia != null) {
                SeccionPlegable("Constancia y pre-cita", plegable = foto != null) { abierto ->
                    val pc = detalle.precita
                    // A pre-appointment takes precedence, so the plain reference shows only when
                    // there is none.
                    if (pc != null) {
                        Row(verticalAlignment = Alignment.Top) {
                            T("Pre-cita ", 12.sp, p.fg2)
                            pc.referencia?.let {
                                // A vigencia of "vencida" switches the reference and the summary
                                // to the critical color.
                                Copiable(it, "referencia de la pre-cita", size = 12.sp,
                                    color = if (pc.vigencia == "vencida") p.crit else p.fg2, mono = true)
                            }
                            // listOfNotNull drops null parts; a date Fecha.dia cannot format is
                            // shown raw. Example: only vigencia "vencida" set gives " · vencida".
                            T(listOfNotNull(
                                // The vigencia is shown as it comes; a null one is left out of the line.
                                Fecha.dia(pc.fecha) ?: pc.fecha, horaVentana(pc.ventana), pc.vigencia,
                            ).joinToString(" · ", prefix = " · "), 12.sp,
                                if (pc.vigencia == "vencida") p.crit else p.fg2)
                        }
                    } else {
                        // Without a pre-appointment, the reference row is drawn only if a
                        // reference exists.
                        detalle.referencia?.let { Row(verticalAlignment = Alignment.Top) {
                            T("Referencia ", 12.sp, p.fg2)
                            Copiable(it, "referencia", size = 12.sp, color = p.fg2, mono = true)
                        } }
                    }
                    // La foto se ve también plegada; al desplegar se muestra más alta.
                    // Tocarla la abre completa en ambos casos.
                    if (foto != null) {
                        // Collapsed the photo is a 84dp strip, expanded 240dp; ContentScale.Crop
                        // fills the full width at either height.
                        val alto = if (abierto) 240.dp else 84.dp
                        // The click passes the whole item to abrirFoto, not the bitmap.
                        Image(foto.asImageBitmap(), "Constancia",
                            Modifier
                                .fillMaxWidth()
                                .height(alto)
                                .border(1.dp, p.line, esquina)
                                .clickable { abrirFoto(item) },
                            contentScale = ContentScale.Crop)
                        // Compartir solo aparece al desplegar.
                        if (abierto) Row(verticalAlignment = Alignment.CenterVertically) {
                            // The hint takes the remaining width so the share button sits at the
                            // end of the row.
                            T("Tocar la foto para verla completa", 11.sp, p.fg3, modifier = Modifier.weight(1f))
                            // Sharing is handed the item, as with opening the photo.
                            Boton("Compartir", ico = R.drawable.ic_compartir) { compartir(item) }
                        }
                    } else if (fotoEstado.isNotEmpty()) {
                        // Without a photo, a non-empty fotoEstado is shown in its place; an empty
                        // one shows nothing.
                        T(fotoEstado, 12.sp, p.fg3)
                    }
                }
            }
        }
    }
}
