package com.daltaren.contenedores.data

import java.time.LocalDate
import java.util.Locale

/**
 * Derivaciones puras (sin estado) del panel "Ventas": no son datos del
 * ERP sino vistas calculadas sobre ellos.
 */
object Ventas {

    /**
     * salidas is positive, so esperado is cash + entradas - salidas, e.g. 100 + 20 - 15 = 105.
     * Zero-amount movements count in neither.
     */
    fun cuadre(r: ResumenVentas, p: PaquetesDia?) = CuadreEfectivo(
        facturadoCajas = r.pagos.filter { it.esEfectivo }.sumOf { it.importe },
        otrosPagos = r.pagos.filter { !it.esEfectivo }.sumOf { it.importe },
        entradas   = r.movimientos.filter { it.importe > 0 }.sumOf { it.importe },
        salidas    = r.movimientos.filter { it.importe < 0 }.sumOf { -it.importe },
        esperado   = r.pagos.filter { it.esEfectivo }.sumOf { it.importe } +
                r.movimientos.filter { it.importe > 0 }.sumOf { it.importe } -
                r.movimientos.filter { it.importe < 0 }.sumOf { -it.importe },
        recibidoPaquetes = p?.total,
        paquetes   = p?.paquetes ?: 0,
    )


    /**
     * Products are not merged across categories. The sort is stable, so ties keep their input
     * order.
     */
    fun masVendidos(r: ResumenVentas, porUnidades: Boolean = false, n: Int = 10): List<ProductoVenta> =
        r.categorias.flatMap { it.productos }
            .sortedByDescending { if (porUnidades) it.cantidad else it.importe }
            .take(n)

    /** Categorias con el mismo nombre (sin distinguir mayusculas ni espacios
     * alrededor) se suman en una sola, con todos sus productos debajo. */
    fun categorias(r: ResumenVentas): List<CategoriaVenta> =
        r.categorias.groupBy { it.nombre.trim().lowercase() }
            .map { (_, g) ->
                if (g.size == 1) g[0]
                else CategoriaVenta(
                    id = g[0].id, nombre = g[0].nombre,
                    importe = g.sumOf { it.importe },
                    productos = g.flatMap { it.productos }.sortedByDescending { it.importe },
                )
            }
            .sortedByDescending { it.importe }

    /** Cajas cerradas con cierre el [dia]. */
    fun cerradasEl(cerradas: List<SesionCaja>, dia: LocalDate): List<SesionCaja> =
        cerradas.filter { it.fin?.toLocalDate() == dia }

    /** Cajas del [dia]: las cerradas recibidas más las abiertas que empezaron
     * ese día, sin repetir, primero las abiertas y luego por total de pagos.
     * Si [dia] es [hoy], aparte van las abiertas que empezaron antes.
     */
    fun cajasDelDia(
        cerradas: List<SesionCaja>, abiertas: List<SesionCaja>,
        dia: LocalDate, hoy: LocalDate = LocalDate.now(),
    ): Pair<List<SesionCaja>, List<SesionCaja>> {
        // distinctBy keeps the first occurrence, so a closed session wins over an open one with
        // the same id. Open sessions that started on other days are dropped.
        val delDia = (cerradas + abiertas.filter {
            it.inicio?.toLocalDate() == dia
        }).distinctBy { it.id }
            .sortedWith(compareByDescending<SesionCaja> { it.abierta }
                .thenByDescending { it.totalPagos })
        val pendientes = if (dia == hoy)
            // A null inicio yields null, not true, so such sessions never count as pending.
            abiertas.filter { it.inicio?.toLocalDate()?.isBefore(hoy) == true }
        else emptyList()
        return delDia to pendientes
    }

    /** Nombre limpio de la caja: "POS hola" -> "Hola".
     * Si no queda nada tras limpiar, se usa el nombre entero.
     */
    fun nombreCaja(config: String): String {
        // Quita lo que vaya entre parentesis
        var limpio = config.replace(Regex("\\(.*?\\)"), "").trim()
        // Quita el prefijo "POS"/"TPV" y los espacios o guiones que le sigan
        limpio = limpio.replace(Regex("^(POS|TPV)[\\s-]*", RegexOption.IGNORE_CASE), "").trim()
        // If stripping leaves nothing (e.g. "POS" or "(Main)"), the trimmed full name is used,
        // still lowercased and capitalized, so "POS" becomes "Pos".
        if (limpio.isEmpty()) limpio = config.trim()
        return limpio.lowercase().replaceFirstChar { it.uppercase() }
    }
}
