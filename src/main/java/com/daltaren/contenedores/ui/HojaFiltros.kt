/*
 * Keeps draft copies of the incoming estado, almacén and categoría in local state, lets the chips
 * of a modal sheet change those drafts, and reports them only through aplicar when the main button
 * is pressed. Dismissing the sheet calls cerrar, and the drafts are dropped. The almacén and
 * categoría sections appear only once d is loaded and has entries, so with d null only the estado
 * chips show, and they have no counts.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.data.Listado

// Bottom sheet for choosing the estado, almacén and categoría filters; a null
// almacén or categoría means no filter on it.
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun HojaFiltros(
    d: Listado?,
    estado: String,
    almacen: String?,
    categoria: String?,
    cerrar: () -> Unit,
    aplicar: (String, String?, String?) -> Unit,
) {
    val p = LocalPaleta.current
    // remember has no keys, so the drafts are seeded from the parameters only on first
    // composition; later changes to estado, almacen or categoria while the sheet stays composed do
    // not reset them.
    var es by remember { mutableStateOf(estado) }
    var al by remember { mutableStateOf(almacen) }
    var ca by remember { mutableStateOf(categoria) }
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-expanded
    // stop.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = cerrar,
        sheetState = sheet,
        shape = esquina3,
        containerColor = p.panel,
    ) {
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            T("Filtros", 16.sp, weight = FontWeight.SemiBold)
            T("ESTADO", 10.5.sp, color = p.fg3, weight = FontWeight.SemiBold)
            // Every estado of ESTADOS, with its count from d.conteos once a listado is loaded.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each op is a pair whose first is the value stored in es and whose second is the
                // chip label; the count is null when d or its conteos is missing, or when the
                // estado has no entry.
                ESTADOS.toList()
                    .forEach { op -> Chip(op.second, es == op.first, d?.conteos?.get(op.first)) { es = op.first } }
            }
            // The == true comparison turns a null d or null list into false; inside the block d is
            // smart-cast to non-null.
            if (d?.almacenes?.isNotEmpty() == true) {
                T("ALMACÉN", 10.5.sp, color = p.fg3, weight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // This chip stands for the null almacén, meaning no filter, and is selected
                    // while al is null.
                    Chip("Todos", al == null) { al = null }
                    d.almacenes.forEach { op -> Chip(op, al == op) { al = op } }
                }
            }
            if (d?.categorias?.isNotEmpty() == true) {
                T("CATEGORÍA", 10.5.sp, color = p.fg3, weight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Chip("Todas", ca == null) { ca = null }
                    // Unknown categoría keys fall back to the raw key as the label, while ca
                    // always stores the key itself.
                    d.categorias.forEach { op -> Chip(CATEGORIAS[op] ?: op, ca == op) { ca = op } }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Resets the drafts to estado "camino" with no almacén or categoría, but calls
                // neither aplicar nor cerrar.
                Box(Modifier.weight(1f).height(42.dp).border(1.dp, p.line, esquina).clickable { es = "camino"; al = null; ca = null }, contentAlignment = Alignment.Center) {
                    T("Limpiar", 13.sp, color = p.fg2, weight = FontWeight.SemiBold)
                }
                // The 2f weight against 1f gives this button two thirds of the row; the drafts are
                // passed in estado, almacén, categoría order.
                Box(Modifier.weight(2f).height(42.dp).background(p.fg, esquina).clickable { aplicar(es, al, ca) }, contentAlignment = Alignment.Center) {
                    T("Ver contenedores", 13.sp, color = p.bg, weight = FontWeight.Bold)
                }
            }
        }
    }
}
