package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.data.ResumenVentas
import com.daltaren.contenedores.data.Ventas

/** Ventas desglosadas por categoría.
 *  Tocar una fila plegable la desglosa por subcategoría (categoría → subcategoría). */
@Composable
fun CategoriasVista(r: ResumenVentas) {
    val p = LocalPaleta.current
    val cats = Ventas.categorias(r)
    // The fallback 1.0 only applies when there are no categories, so no bar uses it. Otherwise the
    // largest category sets the scale for every category bar.
    val maxImporte = cats.maxOfOrNull { it.importe } ?: 1.0
    // Categorías desplegadas: clave = nombre.
    var abiertas by rememberSaveable { mutableStateOf(setOf<String>()) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (cats.isEmpty()) {
            item {
                val p = LocalPaleta.current
                Text("Sin ventas en este rango", color = p.textoSuave, fontSize = 13.sp)
            }
        }
        // Names are the lazy-list keys and the expansion keys. A duplicate name makes LazyColumn
        // throw, and would also make two rows open together.
        items(cats, key = { it.nombre }) { cat ->
            val p = LocalPaleta.current
            val abierta = cat.nombre in abiertas
            // Clipping comes before background and clickable so both follow the rounded shape.
            // Rows without subcategories get no click handler and no arrow.
            Column(Modifier.fillMaxWidth().clip(c(14)).background(p.tarjeta)
                .let { base ->
                    if (cat.subcategorias.isEmpty()) base
                    else base.clickable {
                        // A new immutable set is assigned instead of mutating one, so the state
                        // change triggers recomposition. rememberSaveable keeps it across
                        // configuration changes.
                        abiertas = if (abierta) abiertas - cat.nombre else abiertas + cat.nombre
                    }
                }
                .padding(horizontal = 12.dp, vertical = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(cat.nombre, Modifier.weight(1f), fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        color = p.texto, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.width(8.dp))
                    CantidadUnidades(cat.cantidad, p.textoSuave)
                    Spacer(Modifier.width(8.dp))
                    Text(fDinero(cat.importe), fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = p.textoMedio)
                    if (cat.subcategorias.isNotEmpty()) {
                        Spacer(Modifier.width(4.dp))
                        Icon(if (abierta) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                            contentDescription = null, tint = p.textoSuave, modifier = Modifier.size(20.dp))
                    }
                }
                Spacer(Modifier.height(4.dp))
                ParticipacionBarra(cat.importe, maxImporte, p.info)
                // Desglose por subcategoría (un nivel bajo la categoría, indentado).
                if (abierta && cat.subcategorias.isNotEmpty()) {
                    // The first subcategory's amount is the reference for every subcategory bar,
                    // so each bar is scaled against it. The isNotEmpty check above keeps first()
                    // from throwing.
                    val max = cat.subcategorias.first().importe // referencia de las barras de subcategoría
                    Spacer(Modifier.height(6.dp))
                    cat.subcategorias.forEach { sub ->
                        Row(Modifier.fillMaxWidth().padding(start = 14.dp, top = 2.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(sub.nombre, Modifier.weight(1f), fontSize = 14.sp, color = p.textoMedio,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Spacer(Modifier.width(8.dp))
                            CantidadUnidades(sub.cantidad, p.textoSuave)
                            Spacer(Modifier.width(8.dp))
                            Text(fDinero(sub.importe), fontSize = 14.sp, fontWeight = FontWeight.Bold, color = p.texto)
                        }
                        Spacer(Modifier.height(2.dp))
                        ParticipacionBarra(sub.importe, max, p.info.copy(alpha = 0.5f))
                    }
                }
            }
        }
    }
}
