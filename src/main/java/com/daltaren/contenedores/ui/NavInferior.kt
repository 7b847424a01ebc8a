/*
 * Draws a row of four equal-width tabs from a fixed list of key, label and icon triples. The tab
 * whose key equals activa is tinted navOn and the others fg3. Tapping a tab passes its key to
 * onSel, so the caller holds the selection and the bar only reflects it.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltaren.contenedores.R
import kotlin.Triple

// Bottom navigation bar: one tab per section, with a badge dot on "avisos" when there are pending alerts.
@Composable
fun NavInferior(activa: String, insigniaAvisos: Int, onSel: (String) -> Unit) {
    val p = LocalPaleta.current
    Row(Modifier.fillMaxWidth().background(p.bg)
        .navigationBarsPadding().height(58.dp), verticalAlignment = Alignment.Top) {
        // These keys must match the strings the caller passes as activa; an unknown activa leaves
        // every tab unhighlighted.
        listOf(Triple("ventas", "Ventas", R.drawable.ic_ventas),
            Triple("inicio", "Contenedores", R.drawable.ic_camion),
            Triple("avisos", "Avisos", R.drawable.ic_campana),
            Triple("mas", "Más", R.drawable.ic_mas)).forEach { (k, label, ic) ->
            val on = k == activa
            // weight(1f) gives each tab a quarter of the width, and the whole column is the tap
            // target.
            Column(Modifier.weight(1f).clickable { onSel(k) }.padding(top = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Box {
                    Ico(ic, if (on) p.navOn else p.fg3, 21)
                    // Any positive count shows the same dot (1 and 12 look alike); zero or
                    // negative hides it.
                    if (k == "avisos" && insigniaAvisos > 0) {
                        // TopEnd pins the 7dp dot over the icon's top-right corner.
                        Box(Modifier.align(Alignment.TopEnd).size(7.dp)
                            .background(p.crit, CircleShape))
                    }
                }
                T(label, 10.5.sp, if (on) p.navOn else p.fg3, FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 3.dp))
            }
        }
    }
}
