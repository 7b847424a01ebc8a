/*
 * Shows a sales summary's per-category breakdown as a scrolling list of cards that expand when
 * tapped. This composable keeps the set of open category names. Each card receives whether it is
 * open, the summary's total amount, the largest category amount and a callback that adds or
 * removes its own name from that set.
 */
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
 *  Tocar una tarjeta la despliega con sus productos (categoría → productos). */
@Composable
fun CategoriasVista(r: ResumenVentas) {
    val cats = Ventas.categorias(r)
    // If there are no categories, the largest amount falls back to 1.0 instead of being null. The
    // message item below then covers the empty list.
    val maxImporte = cats.maxOfOrNull { it.importe } ?: 1.0
    // Categorías desplegadas: clave = nombre.
    var abiertas by rememberSaveable { mutableStateOf(setOf<String>()) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (cats.isEmpty()) {
            item {
                val p = LocalPaleta.current
                Text("Sin ventas en este rango", color = p.fg3, fontSize = 13.sp)
            }
        }
        // Category names are the item keys, so they must be unique: Compose rejects duplicate keys
        // in a LazyColumn.
        items(cats, key = { it.nombre }) { cat ->
            val abierta = cat.nombre in abiertas
            TarjetaCategoria(cat, r.importe, maxImporte, abierta) {
                // A new set is assigned rather than changed in place, so the state updates and the
                // list recomposes. For example, {"Bebidas"} becomes {} on a second tap of
                // "Bebidas".
                abiertas = if (abierta) abiertas - cat.nombre else abiertas + cat.nombre
            }
        }
    }
}
