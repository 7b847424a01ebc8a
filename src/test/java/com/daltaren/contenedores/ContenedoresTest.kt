/*
 * Exercises the containers tab end to end under Robolectric, then checks the API client, the JSON
 * parsers and the date helpers directly. Each UI test starts with a session and an open activity,
 * taps through Compose semantics, and uses the Stubs switches (retenidas, sinRed, cuentas) to hold
 * back replies, cut the network or refuse an account. Assertions read on-screen text, the vertical
 * position of nodes, values saved in Ajustes, and the activity's layer stack. The tall screen in
 * the config keeps lists and detail fully laid out, so the vertical-order checks and lookups never
 * need scrolling.
 */
package com.daltaren.contenedores

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.daltaren.contenedores.data.*
import com.daltaren.contenedores.ui.Capa
import com.daltaren.contenedores.ui.Estado
import com.daltaren.contenedores.ui.Fecha
import com.daltaren.contenedores.ui.horaVentana
import com.daltaren.contenedores.ui.nombreCorto
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Filas 5, 6 y 7: pestaña Contenedores, búsqueda y detalle (foto y compartir); Api, parseos y fechas. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1400dp")   // pantalla alta: listas y detalle enteros sin desplazar
class ContenedoresTest : Banco() {
    /**
     * The session must be set before abrir(); otherwise the activity opens on the login screen and
     * the "Contenedores" tab is not there to tap.
     */
    private fun contenedores() { conSesion(); abrir(); ui.onNodeWithText("Contenedores").performClick() }
    /** Botones de la barra de "Contenedores" (0 buscar, 1 filtros): los primeros clicables junto al título. */
    private fun barra(i: Int) = ui.onAllNodes(hasClickAction() and hasAnySibling(hasText("Contenedores")))[i].performClick()
    /** La tarjeta (no el código copiable que lleva dentro). */
    private fun tarjeta(c: String) = ui.onNode(hasClickAction() and hasAnyChild(hasText(c))).performClick()
    /**
     * Top edge in root coordinates, used to compare on-screen order; the text must match exactly
     * one node or the fetch throws.
     */
    private fun y(t: String) = ui.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top
    /**
     * Reads MainActivity's private "estado" field by reflection, so renaming that field breaks
     * these tests; the last layer in the list is the one on top.
     */
    private fun capas(a: MainActivity) =
        (MainActivity::class.java.getDeclaredField("estado").apply { isAccessible = true }.get(a) as Estado).capas

    /**
     * Checks grouping into tabs, section order, the saved warehouse filter and that a late reply
     * from an abandoned tab is discarded.
     */
    @Test fun pestanasAgrupanYElFiltroDeAlmacenSeGuardaYSeQuita() {
        contenedores()
        // The count in the tab label shows up only once the list has loaded, so it serves as the
        // wait condition.
        esperarTexto("En camino · 4")
        ui.onNodeWithText("En puerto · 5").assertExists(); ui.onNodeWithText("Recepción · 3").assertExists()
        esperarTexto("Mañana")
        // atrasados, en camino y programados por día, en ese orden
        val orden = listOf("ATRASADOS", "MSKU1234565", "EN CAMINO", "TGHU5551237", "PROGRAMADOS", "Mañana", "CMAU7788990")
        // Sorting by the top edge leaves the list unchanged only if every label appears top to
        // bottom in exactly this order.
        assertEquals(orden, orden.sortedBy { y(it) })
        assertEquals(2, ui.onAllNodesWithText("Sale ").fetchSemanticsNodes().size)   // programados: salida prevista
        ui.onNodeWithText("En puerto · 5").performClick()
        esperarTexto("PRE-CITA VENCIDA")
        // In the port tab, the expired pre-appointment section must sit above this container.
        assertTrue(y("PRE-CITA VENCIDA") < y("SEGU4455661"))
        barra(1)
        esperarTexto("ALMACÉN")
        // Invokes the node's click action directly instead of injecting a touch at its centre.
        ui.onNodeWithText("Almacén Norte").performSemanticsAction(SemanticsActions.OnClick)
        ui.onNodeWithText("En camino").performSemanticsAction(SemanticsActions.OnClick)
        ui.onNodeWithText("Ver contenedores").performSemanticsAction(SemanticsActions.OnClick)
        // The camino count drops from 4 to 1, so the filter applies to the tab counts as well as
        // to the list.
        esperarTexto("En camino · 1")
        // The chosen warehouse is persisted in Ajustes, not only held in screen state.
        assertEquals("Almacén Norte", aj.filtroAlmacen)
        ui.onNodeWithText("HLXU3322114").assertExists()
        // Tapping the chip with the ✕ removes the filter: the count returns to 4 and the saved
        // value becomes null.
        ui.onNodeWithText("Almacén Norte  ✕").performClick()
        esperarTexto("En camino · 4")
        assertNull(aj.filtroAlmacen)
        // cambio rápido de pestaña: la respuesta tardía de "En puerto" no pisa "En camino"
        stubs.retenidas += "estado=puerto"
        ui.onNodeWithText("En puerto · 5").performClick()
        ui.onNodeWithText("En camino · 4").performClick()
        // The first pause lets replies already in flight land; after clearing the hold, the second
        // pause processes the late port reply, which must not replace the camino list.
        reposo()
        stubs.retenidas.clear()
        reposo()
        ui.onNodeWithText("MSKU1234565").assertExists()
        ui.onNodeWithText("SEGU4455661").assertDoesNotExist()
    }

    /**
     * A search needs at least two characters, matches in any letter case, and reaches closed
     * containers only when "Incluir cerrados" is enabled.
     */
    @Test fun buscarDosLetrasCerradosYAbreElDetalle() {
        contenedores()
        esperarTexto("En camino · 4")
        barra(0)
        val campo = ui.onNode(hasSetTextAction())
        campo.performTextReplacement("tghu")
        esperarTexto("1 resultado")
        // Going from four letters down to one clears the results and shows the minimum-length hint
        // instead of running a search.
        campo.performTextReplacement("T")   // una letra: limpia sin buscar
        esperarTexto("Escribe al menos 2 caracteres")
        campo.performTextReplacement("OOLU")
        // With no open matches, the screen suggests including closed containers rather than just
        // showing an empty list.
        esperarTexto("Prueba con «Incluir cerrados»")
        ui.onNodeWithText("Incluir cerrados").performClick()
        esperarTexto("OOLU1111119")
        tarjeta("OOLU1111119")
        esperarTexto("LÍNEA DE TIEMPO")
        // Tapping a result card pushes a Detalle layer for that code on top of the stack.
        assertEquals(Capa.Detalle("OOLU1111119"), capas(actividad!!.get()).last())
    }

    /**
     * Opens a received container's detail, views its constancia full screen, and shares it both
     * from the viewer and from the detail section.
     */
    @Test fun detalleConConstanciaFotoCompletaYCompartir() {
        contenedores()
        esperarTexto("Recepción · 3")
        ui.onNodeWithText("Recepción · 3").performClick()
        esperarTexto("Recepcionando")   // BMOU: 620 de 1000 contadas
        // 620 counted out of 1000 ordered gives 0.62, shown as 62%.
        ui.onNodeWithText("62%").assertExists()
        tarjeta("TRHU2020201")
        // The constancia thumbnail loads asynchronously, so the check waits for its content
        // description before looking for the sections.
        esperar { ui.onAllNodesWithContentDescription("Constancia").fetchSemanticsNodes().isNotEmpty() }
        for (t in listOf("CHOFER Y TRANSPORTE", "PRODUCTOS", "LÍNEA DE TIEMPO", "CONSTANCIA Y PRE-CITA", "PC-55001"))
            ui.onNodeWithText(t).assertExists()
        val a = actividad!!.get()
        ui.onAllNodesWithContentDescription("Constancia").onFirst().performClick()
        // Tapping the thumbnail opens a Foto layer that carries both the container code and the
        // reference returned by Stubs.
        assertEquals(Capa.Foto("TRHU2020201", "P00377"), capas(a).last())
        // Once the viewer is showing, a second node carries the "Constancia" description.
        esperar { ui.onAllNodesWithContentDescription("Constancia").fetchSemanticsNodes().size == 2 }
        val botones = ui.onAllNodes(hasClickAction())
        // Picks the second-to-last clickable node, so this depends on the order of the viewer's
        // buttons.
        botones[botones.fetchSemanticsNodes().size - 2].performClick()   // compartir desde el visor
        // lanzadas() drains the recorded started intents, so the later call only sees intents
        // launched after this one.
        assertEquals(1, lanzadas(a).count { it.action == Intent.ACTION_CHOOSER })
        a.onBackPressedDispatcher.onBackPressed()
        // Back pops only the Foto layer and returns to the detail.
        assertEquals(Capa.Detalle("TRHU2020201"), capas(a).last())
        ui.onAllNodesWithContentDescription("Ver más").onLast().performClick()   // despliega la constancia
        ui.onNodeWithText("Compartir").performClick()
        val i = lanzadas(a).single { it.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the real send intent in EXTRA_INTENT, so type and stream are read from
        // the inner intent.
        val envio = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", envio.type)
        val uri = envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.daltaren.contenedores.archivos", uri.authority)
        assertEquals("/compartir/constancia_TRHU2020201.png", uri.path)
        // The share URI path resolves under cacheDir; bytes 1 to 3 of any PNG file spell "PNG".
        assertEquals("PNG", String(File(ctx.cacheDir, uri.path!!).readBytes(), 1, 3))
    }

    /**
     * Offline, the tab serves the saved list with its age, while search refuses to run.
     */
    @Test fun sinRedListaGuardadaConSuEdadYBusquedaAvisa() {
        contenedores()
        esperarTexto("En camino · 4")
        // Moving to another tab first means returning to Contenedores triggers a fresh load, which
        // then fails without a network.
        ui.onNodeWithText("Ventas").performClick()
        stubs.sinRed = true
        // Backdates the saved camino list by 125 minutes; 125 / 60 gives the whole "2 h" shown in
        // the banner.
        File(ctx.filesDir, "cache/lista_camino__.json").setLastModified(System.currentTimeMillis() - 125 * 60_000)
        ui.onNodeWithText("Contenedores").performClick()
        esperarTexto("Sin conexión · datos de hace 2 h")
        ui.onNodeWithText("En camino · 4").assertExists()
        barra(0)
        ui.onNode(hasSetTextAction()).performTextReplacement("TGHU")
        esperarTexto("Sin conexión: la búsqueda necesita internet")
    }

    /**
     * Calls Api directly: a live reply leaves a copy used when offline, but authentication and
     * server errors are never masked by that copy.
     */
    @Test fun apiCopiaSinRedYErroresDelServidor() {
        conSesion()
        val api = Api(ctx)
        val vivo = api.contenedores("puerto", "Almacén Central", null)
        val foto = api.constancia("TRHU2020201")
        assertTrue(vivo.enVivo)
        stubs.sinRed = true
        val copia = api.contenedores("puerto", "Almacén Central", null)
        // The offline result carries the same data but is flagged as not live.
        assertFalse(copia.enVivo); assertEquals(vivo.datos, copia.datos)
        assertArrayEquals(foto, api.constancia("TRHU2020201"))
        // This detail was never fetched live, so there is no copy and the call throws.
        assertThrows(IOException::class.java) { api.detalle("MSKU1234565") }   // nada guardado
        // The copy is stored per set of arguments; a different warehouse argument finds nothing
        // saved.
        assertThrows(IOException::class.java) { api.contenedores("puerto", null, null) }
        stubs.sinRed = false
        // A rejected token raises NoAutenticado even though a copy exists; prohibido is false and
        // no email is attached.
        aj.token = "caducado"   // 401: no se sirve la copia guardada
        val n = assertThrows(NoAutenticado::class.java) { api.contenedores("puerto", "Almacén Central", null) }
        assertFalse(n.prohibido); assertNull(n.email)
        // With a valid session but a disallowed account, the error is marked prohibido and carries
        // that account's email.
        conSesion(); stubs.cuentas[stubs.cuentaLogin]!!.permitido = false
        val p = assertThrows(NoAutenticado::class.java) { api.detalle("MSKU1234565") }
        assertTrue(p.prohibido); assertEquals(stubs.cuentaLogin, p.email)
        stubs.cuentas[stubs.cuentaLogin]!!.permitido = true
        val e = assertThrows(ErrorApi::class.java) { api.detalle("NOEXISTE") }
        // Other HTTP errors raise ErrorApi with the status code and the server's error text as the
        // message.
        assertEquals(404, e.codigo); assertEquals("no_encontrado", e.message)
    }

    /**
     * Parsers read fields by key, supply defaults, and fail only when a required key is missing.
     */
    @Test fun parseosPorPosicionDefectosYClavesQueFaltan() {
        val claves = listOf("categoria", "odoo_ref", "almacen", "proveedor", "factura", "chofer", "telefono", "matricula",
            "transportista", "salida", "llegada_prevista", "llegada", "recepcion", "descarga", "liberado", "eta",
            "salida_prevista", "flujo", "disponible_desde")
        val o = JSONObject("""{"cntr":"A","etapa":"Pedido","dias_puerto":2.9,"retraso":true,"dias_disponible":1.5,
            "precita_lista":true,"conteo":{"porcentaje":62,"contadas":620,"pedidas":1000},"productos":[{"nombre":"Arroz","cantidad":5}],
            "alertas":[{"etiqueta":"Falta DM"}],"precita":{"referencia":"PC-1","vigencia":"pendiente"}}""")
        // Each optional string key receives its own name as its value, so the comparison proves
        // every field reads its own key.
        claves.forEach { o.put(it, it) }
        val x = parseItem(o)
        assertEquals(claves, listOf(x.categoria, x.odooRef, x.almacen, x.proveedor, x.factura, x.chofer, x.telefono, x.matricula,
            x.transportista, x.salida, x.llegadaPrevista, x.llegada, x.recepcion, x.descarga, x.liberado, x.eta,
            x.salidaPrevista, x.flujo, x.disponibleDesde))
        // A dias_puerto of 2.9 becomes 2, and precitaVencida is false when absent.
        assertEquals(listOf(2, true, 1.5, true, false), listOf(x.diasPuerto, x.retraso, x.diasDisponible, x.precitaLista, x.precitaVencida))
        assertEquals(Conteo(62, 620.0, 1000.0, null), x.conteo)
        assertEquals(listOf(Producto("Arroz", 5.0, null)), x.productos)
        // An alert with only a label gets an empty type and "warn" as its severity.
        assertEquals(Alerta("", "warn", "Falta DM"), x.alertas.single())
        assertEquals("pendiente", x.precita!!.vigencia)
        val m = parseItem(JSONObject("""{"cntr":"B","chofer":"","eta":null}"""))
        // Only cntr is required; everything else falls back to empty strings, nulls, false or
        // empty lists.
        assertEquals(Item("B", "", null, null, null, null, null, emptyList(), null, null, null, null, null, null, null,
            null, null, null, null, null, false, emptyList()), m)
        assertThrows(JSONException::class.java) { parseItem(JSONObject("{}")) }

        val l = parseListado(JSONObject("""{"resumen":{"puerto":5},"conteos":{"alertas":2},"items":[{"cntr":"A"}],
            "programados":[{"cntr":"P"}],"almacenes":["Norte"]}"""))
        // A listing without estado defaults to "camino"; resumen keys that are missing count as 0.
        assertEquals(listOf("camino", Resumen(0, 5, 0, 0), mapOf("alertas" to 2), listOf("A"), listOf("P"), listOf("Norte"), emptyList<String>(), null),
            listOf(l.estado, l.resumen, l.conteos, l.items.map { it.cntr }, l.programados.map { it.cntr }, l.almacenes, l.categorias, l.actualizado))
        assertEquals(emptyMap<String, Int>(), parseListado(JSONObject("""{"resumen":{}}""")).conteos)
        // resumen is required in a listing, so its absence throws.
        assertThrows(JSONException::class.java) { parseListado(JSONObject("""{"items":[]}""")) }

        // In the detail, alertas_detalle replaces the alerts, while the embedded item keeps the
        // short list.
        val d = parseDetalle(JSONObject("""{"cntr":"A","alertas":[{"etiqueta":"corta"}],
            "alertas_detalle":[{"tipo":"retraso","severidad":"crit","etiqueta":"Retrasado","mensaje":"No ha llegado"}],
            "timeline":[{"etiqueta":"Salió","fecha":"2025-01-10","hecho":true},{"etiqueta":"Llegó"}],
            "pago_cup":18500,"sello":"S","bl":"B","buque":"V","ci":"C","referencia":"R","constancia":true}"""))
        assertEquals(listOf(Alerta("retraso", "crit", "Retrasado", "No ha llegado")), d.alertas)
        assertEquals("corta", d.item.alertas.single().etiqueta)
        // A timeline step without a date gets null, and hecho defaults to false.
        assertEquals(listOf(Paso("Salió", "2025-01-10", true, null), Paso("Llegó", null, false, null)), d.timeline)
        assertEquals(listOf("S", "B", "V", "C", "R", 18500.0, null, true), listOf(d.sello, d.bl, d.buque, d.ci, d.referencia, d.pagoCup, d.combustible, d.constancia))
        assertFalse(parseDetalle(JSONObject("""{"cntr":"A"}""")).constancia)
    }

    /**
     * Uses the real clock, so relative labels are built from now() and dates far enough away not
     * to depend on today.
     */
    @Test fun fechasVentanasYNombres() {
        val hoy = LocalDate.now()
        val ahora = LocalDateTime.now()
        assertEquals(LocalDateTime.of(2025, 1, 10, 0, 0) to false, Fecha.parse("2025-01-10"))
        // A date alone parses to midnight with the flag false; with a time the flag is true, and
        // fractional seconds are dropped.
        assertEquals(LocalDateTime.of(2025, 1, 10, 8, 30, 15) to true, Fecha.parse("2025-01-10T08:30:15.123456"))
        val z = LocalDateTime.of(2025, 1, 10, 8, 30).atOffset(ZoneOffset.UTC)
        val local = z.atZoneSameInstant(java.time.ZoneId.systemDefault()).toLocalDateTime() to true
        // Times with an offset are converted to the same instant in the system zone, so "Z" and
        // "-05:00" give the same result.
        assertEquals(local, Fecha.parse("2025-01-10T08:30:00Z"))
        assertEquals(local, Fecha.parse(z.withOffsetSameInstant(ZoneOffset.ofHours(-5)).toString()))
        // Each invalid input must give null; the input itself is passed as the assertion message.
        for (malo in listOf(null, "", "2025", "mañana", "2025-13-40")) assertNull(malo, Fecha.parse(malo))
        assertEquals("hoy 08:30", Fecha.dia(hoy.atTime(8, 30).toString()))
        assertEquals(listOf("hoy", "ayer", "mañana", "vie 18 abr"),
            listOf(hoy, hoy.minusDays(1), hoy.plusDays(1), LocalDate.of(2025, 4, 18)).map { Fecha.dia(it.toString()) })
        // Future times read "ahora"; 2879 minutes is still 47 h, and 2880 rolls over to 2 d;
        // date-only values count whole days, with future dates shown as "hoy".
        assertEquals(listOf("ahora", "hace 5 min", "hace 3 h", "hace 47 h", "hace 2 d", "hoy", "hace 1 d"),
            listOf(ahora.plusHours(1), ahora.minusMinutes(5), ahora.minusHours(3), ahora.minusMinutes(2879),
                ahora.minusMinutes(2880), hoy.plusDays(3), hoy.minusDays(1)).map { Fecha.hace(it.toString()) })
        // Only the part up to " · " is compared, since the rest of the label depends on the date.
        assertEquals(listOf("Hoy · ", "Ayer · ", "vie 18 abr"), listOf(hoy, hoy.minusDays(1), LocalDate.of(2025, 4, 18))
            .map { Fecha.etiquetaDia(it).let { s -> if (" · " in s) s.substringBefore(" · ") + " · " else s } })
        // horaVentana pulls an HH:MM-HH:MM range out of longer text, rejects a zero-length window
        // and one-digit hours, and maps null to null.
        assertEquals(listOf("19:00-21:00", null, "00:00-06:00", null, null),
            listOf("EVENTUAL  19:00-21:00 L,M", "00:00-00:00", "00:00-06:00", "9:00-21:00", null).map { horaVentana(it) })
        // Whitespace is collapsed, words are title-cased, and only the first three words are kept.
        assertEquals("Empresa Ejemplo Uno", nombreCorto("  EMPRESA  EJEMPLO uno DOS"))
    }
}
