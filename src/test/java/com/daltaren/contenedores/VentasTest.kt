/*
 * Tests the Ventas tab against the Odoo backend served by Stubs, from the Odoo login form through
 * the day's totals, day switching, offline copies and the top-seller and category views. The pure
 * tests call Ventas (cuadre, masVendidos, categorias, cajasDelDia, nombreCaja) and the parsers
 * with hand-built data, using small worked numbers. The later tests call OdooApi and
 * cargarDatosDia directly to check headers, token renewal, saved copies and the fallback used when
 * the day endpoint is missing.
 */
package com.daltaren.contenedores

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.daltaren.contenedores.data.*
import com.daltaren.contenedores.ui.Estado
import com.daltaren.contenedores.ui.cargarDatosDia
import com.daltaren.contenedores.ui.datosGuardados
import java.io.IOException
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith

/** Fila 4: la pestaña "Ventas" contra el Odoo del stand-in. Hoy en el seed: 7 órdenes, 15.170 en total;
 *  efectivo 7.890 + "Caja cafetería" (sin tipo) 1.320 + 1.000 − 300 = 9.910 esperado, paquetes 4.500 → faltan 5.410. */
@RunWith(AndroidJUnit4::class)
class VentasTest : Banco() {
    /**
     * Recomputed on every read, so a test that spans midnight still compares against the current
     * date.
     */
    private val hoy get() = LocalDate.now()

    /**
     * Assumes the user and password fields are the first two editable nodes on screen.
     */
    private fun formulario(usuario: String, clave: String) {
        val campos = ui.onAllNodes(hasSetTextAction())
        campos[0].performTextReplacement(usuario); campos[1].performTextReplacement(clave)
        // Con la línea de error el botón queda recortado en la pantalla de prueba (320x470): acción directa.
        ui.onNodeWithText("Entrar").performSemanticsAction(SemanticsActions.OnClick)
    }

    /** La flecha ‹ del selector: el botón a la izquierda de la etiqueta del día (no tiene texto). */
    private fun diaAnterior() {
        // The left arrow has no text, so it is located by geometry: a clickable node ending left
        // of the day label with its centre within 4 px vertically.
        val d = ui.onNodeWithText("Hoy ·", substring = true).fetchSemanticsNode().boundsInRoot
        val nodos = ui.onAllNodes(hasClickAction())
        val i = nodos.fetchSemanticsNodes().indexOfFirst { n ->
            n.boundsInRoot.right <= d.left && abs(n.boundsInRoot.center.y - d.center.y) < 4f
        }
        // indexOfFirst returns -1 when no node matches, and the lookup then fails.
        nodos[i].performClick()
    }

    @Test fun ventasDelDiaDesdeElLoginDeOdoo() {
        conSesion()
        abrir()
        esperarTexto("Usuario de Odoo")
        formulario("admin", "admin123")
        esperarTexto("15.170")
        ui.onNodeWithText("9.910").assertExists()        // esperado en efectivo
        ui.onNodeWithText("FALTÓ").assertExists()
        ui.onNodeWithText("5.410").assertExists()
        // otro día mientras el anterior aún carga: su respuesta tardía no pisa el día elegido
        stubs.retenidas += "date=${hoy.minusDays(1)}"
        diaAnterior()
        // Tapping the day label jumps back to today.
        ui.onNodeWithText("Ayer ·", substring = true).performClick()   // tocar el día = hoy
        stubs.retenidas.clear()
        reposo()
        ui.onNodeWithText("Hoy ·", substring = true).assertExists()
        ui.onNodeWithText("15.170").assertExists()
        // al volver a primer plano se recarga el día que se ve, no el primero
        diaAnterior()
        esperarTexto("6.080")
        // Pause and resume trigger a reload of the day currently shown, which is yesterday here.
        actividad!!.pause().resume()
        reposo()
        ui.onNodeWithText("Ayer ·", substring = true).assertExists()
        ui.onNodeWithText("Ayer ·", substring = true).performClick()
        ui.onNodeWithText("Más vendidos").performClick()
        esperarTexto("Arroz 1 kg")
        ui.onNodeWithText("7.460").assertExists()
        // The units toggle is saved in Ajustes, so the wait checks the stored flag.
        ui.onNodeWithText("Unidades").performClick()
        esperar { aj.ventasPorUnidades }
        ui.onNodeWithText("16 u").assertExists()          // Refresco de cola, 2.º por unidades
        ui.onNodeWithText("Categorías").performClick()
        // "Bebidas" and "bebidas " are merged into one row, so only one node mentions the name.
        esperarTexto("4.360")                              // "Bebidas" + "bebidas " en una
        assertEquals(1, ui.onAllNodesWithText("bebidas", substring = true, ignoreCase = true).fetchSemanticsNodes().size)
        ui.onNodeWithText("Bebidas").performClick()
        esperarTexto("Refresco de cola 355 ml · 16 u")
    }

    /**
     * Bad credentials and a user without permission show distinct messages, and an offline day
     * with no saved copy is reported as such.
     */
    @Test fun claveMalaSinPermisoYSinConexion() {
        conSesion()
        abrir()
        esperarTexto("Usuario de Odoo")
        formulario("admin", "mala")
        esperarTexto("Usuario o contraseña de Odoo incorrectos")
        formulario("ruben", "caja9")
        esperarTexto("(ruben) no tiene permiso")
        // Switching user forgets the stored Odoo token before the form is shown again.
        ui.onNodeWithText("Entrar con otro usuario").performClick()
        esperarTexto("Usuario de Odoo")
        assertNull(Seguro(ctx).odooToken)
        formulario("admin", "admin123")
        esperarTexto("15.170")
        // With the local Odoo unreachable, yesterday has no saved copy, while today falls back to
        // the copy from the earlier load.
        stubs.sinLocal = true
        diaAnterior()
        esperarTexto("Sin conexión con Odoo y sin datos guardados de ese día")
        ui.onNodeWithText("Ayer ·", substring = true).performClick()   // tocar el día = hoy
        esperarTexto("Sin conexión · datos de")
        ui.onNodeWithText("15.170").assertExists()
    }

    private fun prod(id: Int, n: String, c: Double, imp: Double) = ProductoVenta(id, null, n, c, imp, emptyList())
    private fun pago(n: String, tipo: String?, imp: Double) = MetodoPago(n, tipo, imp, 0.0, 1)

    /**
     * Worked cuadre: cash is Efectivo 200 plus "Caja bar" 50, which has no type, for 250; Tarjeta
     * 140 is kept apart. Entries add 20 and exits count 15, ignoring the zero movement, so 250 +
     * 20 − 15 = 255 is expected. Packages total 230, leaving a difference of 25.
     */
    @Test fun cuadreMasVendidosYCategorias() {
        val cola = prod(1, "Cola", 10.0, 100.0); val agua = prod(2, "Agua", 30.0, 50.0)
        val pan = prod(3, "Pan", 5.0, 160.0); val zumo = prod(4, "Zumo", 20.0, 80.0)
        val r = ResumenVentas("2025-01-10", 5, 390.0,
            listOf(CategoriaVenta(1, "Bebidas", 150.0, listOf(cola, agua)), CategoriaVenta(2, "Comida", 160.0, listOf(pan)),
                CategoriaVenta(3, " bebidas ", 80.0, listOf(zumo))),
            listOf(pago("Efectivo", "cash", 200.0), pago("Caja bar", null, 50.0), pago("Tarjeta", "bank", 140.0)),
            listOf(MovimientoCaja("Fondo", 20.0), MovimientoCaja("Hielo", -15.0), MovimientoCaja("Nada", 0.0)))
        val c = Ventas.cuadre(r, PaquetesDia("2025-01-10", 2, 230.0, emptyList()))
        assertEquals(CuadreEfectivo(250.0, 140.0, 20.0, 15.0, 255.0, 230.0, 2), c)
        assertEquals(25.0, c.diferencia!!, 1e-9)
        val sin = Ventas.cuadre(r, null)
        // Without package data the difference is null rather than zero, and the package count is
        // 0.
        assertNull(sin.diferencia); assertEquals(0, sin.paquetes)
        // By amount: Pan 160, Cola 100, Zumo 80, Agua 50; by units, with n = 2, Agua 30 and Zumo
        // 20.
        assertEquals(listOf(pan, cola, zumo, agua), Ventas.masVendidos(r))
        assertEquals(listOf(agua, zumo), Ventas.masVendidos(r, porUnidades = true, n = 2))
        // Categories whose names differ only in case or spaces merge into the first one's id and
        // name: 150 + 80 gives 230, with products ordered by amount.
        assertEquals(listOf(CategoriaVenta(1, "Bebidas", 230.0, listOf(cola, zumo, agua)), r.categorias[1]), Ventas.categorias(r))
    }

    /**
     * cerradasEl keeps sessions closed on the given day. cajasDelDia then merges open and closed
     * sessions in the order shown, and separately lists sessions opened on earlier days.
     */
    @Test fun cajasDelDiaYNombres() {
        val d = LocalDate.of(2025, 1, 10)
        fun s(id: Int, estado: String, ini: LocalDateTime?, fin: LocalDateTime?, total: Double) =
            SesionCaja(id, "POS/$id", estado, ini, fin, null, "C", null, null, total, 0)
        val c1 = s(1, "closed", d.atTime(8, 0), d.atTime(12, 0), 100.0)
        val c2 = s(2, "closed", d.minusDays(1).atTime(8, 0), d.minusDays(1).atTime(20, 0), 500.0)
        val c6 = s(6, "closed", d.atTime(7, 0), d.atTime(13, 0), 300.0)
        val a3 = s(3, "opened", d.atTime(9, 0), null, 50.0)
        val a4 = s(4, "opened", d.minusDays(2).atTime(9, 0), null, 900.0)
        val a5 = s(5, "opened", null, null, 10.0)
        // The same id appears both open and closed; only the closed entry survives.
        val a1 = c1.copy(estado = "opened", fin = null)      // la misma caja aún como abierta: gana la cerrada
        val cerradas = Ventas.cerradasEl(listOf(c1, c2, c6), d)
        assertEquals(listOf(c1, c6), cerradas)
        // a4 opened two days earlier and goes into the second list; a5 has no start time and is
        // dropped.
        assertEquals(listOf(a3, c6, c1) to listOf(a4), Ventas.cajasDelDia(cerradas, listOf(a1, a3, a4, a5), d, hoy = d))
        // When the day viewed is not today, the list of sessions still open from other days is
        // empty.
        assertEquals(listOf(a3, c6, c1) to emptyList<SesionCaja>(), Ventas.cajasDelDia(cerradas, listOf(a3, a4), d, hoy = d.plusDays(1)))
        // Prefixes such as POS and TPV, dashes and text in parentheses are stripped, and the
        // result is capitalised; a bare "POS" becomes "Pos".
        assertEquals("Tienda", Ventas.nombreCaja("POS Tienda (Principal)"))
        assertEquals("Cafetería", Ventas.nombreCaja("TPV - Cafetería"))
        assertEquals("Almacén norte", Ventas.nombreCaja("pos  ALMACÉN NORTE"))
        assertEquals("Pos", Ventas.nombreCaja(" POS "))
    }

    @Test fun parsersDeVentas() {
        // Odoo times are UTC; the expected value is the same instant in the system zone.
        val local = LocalDateTime.of(2025, 1, 10, 8, 30).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
        assertEquals(local, utcALocal("2025-01-10 08:30:00"))
        assertEquals(local, utcALocal(" 2025-01-10T08:30:00.123+00:00"))
        // Odoo sends false for empty fields, and that, like blank or null, gives null.
        assertNull(utcALocal("false")); assertNull(utcALocal(" ")); assertNull(utcALocal(null))
        // user_id and config_id may be an [id, name] pair, an object with a name, a plain string,
        // false or null; a false cash balance becomes null.
        fun ses(u: Any, caja: Any) = parseSesion(JSONObject().put("id", 1).put("state", "opened").put("start_at", "2025-01-10 08:30:00")
            .put("stop_at", false).put("user_id", u).put("config_id", caja).put("cash_register_balance_end_real", false))
        val a = ses(JSONArray().put(7).put("Rubén"), JSONArray().put(1).put("POS Tienda (Principal)"))
        assertEquals(listOf("Rubén", "Tienda"), listOf(a.usuario, a.caja))
        assertEquals(local, a.inicio); assertNull(a.fin); assertNull(a.saldoFinal)
        val b = ses(JSONObject().put("name", "Ana"), "TPV - Cafetería")
        assertEquals(listOf("Ana", "Cafetería"), listOf(b.usuario, b.caja))
        val c = ses(false, JSONArray().put(3))
        // A pair without a name gives the caja "Caja".
        assertEquals(listOf(null, "Caja"), listOf(c.usuario, c.caja))
        assertNull(ses(JSONObject.NULL, "").usuario)
        val dia = parseDiaVentas(JSONObject("""{"summary":{"date":"2025-01-10","total_orders":2,"total_amount":12.5,
            "categories":[{"category_id":4,"category_name":null,"total_amount":12.5,"products":[{"product_id":9,"product_name":"Pan",
              "total_quantity":2,"total_amount":12.5,"prices":[{"price":6.25,"quantity":2,"subtotal":12.5,
              "employees":[{"employee_name":"Ana","quantity_sold":2}]}]}]}],
            "payment_methods":[{"payment_method":"Caja bar","payment_type":null,"amount":12.5}],"cash_movements":[{"name":"Hielo","amount":-3}]},
          "cash_packages":{"total_packages":2,"grand_total":15,"users":[{"user_name":"Ana","packages":[{"total":10.5},{"total":4.5}]}]},
          "sessions_closed":[{"id":5,"state":"closed","config_id":[2,"POS"],"stop_at":"2025-01-10 20:00:00"}]}"""))
        val cat = dia.resumen.categorias.single()
        // A null category name becomes "Sin categoría".
        assertEquals("Sin categoría", cat.nombre)
        assertEquals(EmpleadoVenta("Ana", 2.0), cat.productos.single().precios.single().empleados.single())
        // Payment methods in the day summary carry no order count, so ordenes is 0.
        assertEquals(pago("Caja bar", null, 12.5).copy(ordenes = 0), dia.resumen.pagos.single())
        assertEquals(-3.0, dia.resumen.movimientos.single().importe, 0.0)
        // Packages are summed per user: two totals of 10.5 and 4.5 give 15.0.
        assertEquals(listOf(PaquetesUsuario("Ana", 2, 15.0)), dia.paquetes!!.usuarios)
        assertEquals(listOf("Pos" to false), dia.cerradas.map { it.caja to it.abierta })
        assertTrue(dia.abiertas.isEmpty())
        val u = parseUsuarioOdoo(JSONObject("""{"uid":9,"login":"ruben","roles":{"cajero":true,"admin":false}}"""))
        assertEquals("ruben", u.nombre)
        // Serialising a user and parsing it back gives an equal object.
        assertEquals(u, parseUsuarioOdoo(JSONObject(usuarioOdooAJson(u))))
    }

    @Test fun rolesDeVentasYPagosEnEfectivo() {
        // Ventas access is granted by the admin, root or supervisor_almacen role, not by cajero.
        for (r in listOf("admin", "root", "supervisor_almacen")) assertTrue(r, UsuarioOdoo(1, "x", "x", mapOf(r to true)).puedeVerVentas)
        assertFalse(UsuarioOdoo(1, "x", "x", mapOf("cajero" to true, "admin" to false)).puedeVerVentas)
        assertTrue(pago("Efectivo", "cash", 1.0).esEfectivo)
        assertTrue(pago("Caja cafetería", null, 1.0).esEfectivo)
        // When a payment type is present it decides; with no type, the name decides, so "Caja"
        // counts as cash and "Transferencia" does not.
        assertFalse(pago("Caja transferencias", "bank", 1.0).esEfectivo)   // el tipo manda sobre el nombre
        assertFalse(pago("Transferencia", null, 1.0).esEfectivo)
    }

    @Test fun odooLocalYRemotoConSusCabeceras() {
        conSesion(odoo = true)
        val api = OdooApi(ctx)
        assertEquals(15170.0, api.dia("$hoy").datos.resumen.importe, 0.001)   // local: token de Odoo en Authorization
        aj.modoConexion = "remoto"
        assertEquals(15170.0, api.resumen("$hoy").datos.importe, 0.001)      // remoto: el de la app + X-Odoo-Authorization
        assertFalse(api.estado.local)
        api.entrar("ruben", "caja9")
        val p = assertThrows(OdooProhibido::class.java) { api.dia("$hoy") }
        // A user without the sales role gets OdooProhibido, with a message that names them.
        assertEquals("El usuario ruben no tiene permiso para ver las ventas", p.message)
        stubs.sesiones.clear()                                               // la sesión de la app caducó
        // Once the app session has expired, Odoo calls raise NoAutenticado instead of an Odoo
        // error.
        assertThrows(NoAutenticado::class.java) { api.dia("$hoy") }
    }

    /**
     * An expired Odoo token is renewed once from the stored credentials; after that, failures
     * raise OdooSinSesion, and offline calls serve the saved day.
     */
    @Test fun renuevaElTokenUnaVezYSirveLoGuardadoSinRed() {
        conSesion(odoo = true)
        val api = OdooApi(ctx); val seguro = Seguro(ctx)
        val t0 = seguro.odooToken
        stubs.caducarOdoo()
        val vivo = api.dia("$hoy")
        assertTrue(vivo.enVivo); assertNotEquals(t0, seguro.odooToken)
        // A lifetime of 0 makes the renewed token invalid as well, and the client gives up instead
        // of looping.
        stubs.vidaTokenOdoo = 0; stubs.caducarOdoo()                         // el token renovado tampoco vale: no insiste
        assertThrows(OdooSinSesion::class.java) { api.resumen("$hoy") }
        // Logging in with recordar = false stores no credentials, so there is nothing to renew
        // with.
        stubs.vidaTokenOdoo = 3600; seguro.olvidarOdoo(); api.entrar("admin", "admin123", recordar = false)
        stubs.caducarOdoo()                                                  // sin credenciales guardadas no se renueva
        assertThrows(OdooSinSesion::class.java) { api.resumen("$hoy") }
        stubs.sinLocal = true
        val guardado = api.dia("$hoy")
        assertFalse(guardado.enVivo)
        assertEquals(vivo.datos, guardado.datos)
        // diaGuardado returns exactly the copy that dia served offline.
        assertEquals(guardado, api.diaGuardado("$hoy"))
        // No copy exists for a day that was never loaded, so the offline call throws.
        assertThrows(IOException::class.java) { api.dia("${hoy.minusDays(1)}") }
    }

    /**
     * Without the day endpoint, cargarDatosDia must build the same data from separate reads; only
     * the save time may differ.
     */
    @Test fun sinDiaEnOdooSeUsanLasCuatroLecturas() {
        conSesion(odoo = true)
        // The Unconfined dispatcher runs the Estado coroutines in the caller's thread.
        val e = Estado(ctx, CoroutineScope(Dispatchers.Unconfined))
        val dia = runBlocking { cargarDatosDia(e, false, "$hoy", hoy) }
        stubs.diaDisponible = false
        val resp = runBlocking { cargarDatosDia(e, false, "$hoy", hoy) }
        assertEquals(dia.copy(guardadoMs = 0), resp.copy(guardadoMs = 0))
        assertEquals(listOf(43, 44), resp.cajas.map { it.id })
        assertEquals(listOf(40), resp.abiertasDeOtroDia.map { it.id })
        assertTrue(e.conexion.local)
        // Loading the day leaves a saved copy for that date and none for a day that was never
        // loaded.
        assertEquals(dia.resumen, datosGuardados(e, "$hoy")!!.resumen)
        assertNull(datosGuardados(e, "${hoy.plusDays(1)}"))
    }
}
