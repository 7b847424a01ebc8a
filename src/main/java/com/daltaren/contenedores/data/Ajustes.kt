/*
 * Wraps one private SharedPreferences file as typed properties, where every getter reads the
 * stored value on each access and every setter writes it asynchronously with apply(). Read
 * tracking combines a watermark id (ultimo_leido) with a set of individually read ids stored as
 * strings: marcarLeido adds to the set, marcarTodo raises the watermark and empties the set, and
 * esNuevo checks both. Notice types map to groups through grupoDe, and each group has its own
 * on/off flag.
 */
package com.daltaren.contenedores.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Preferencias locales (SharedPreferences): sesión, tema, avisos y los indicadores de "leído".
 * Los avisos se organizan en grupos de tipo para poder activarlos o silenciarlos por separado.
 */
class Ajustes(ctx: Context) {
    private val p = ctx.applicationContext.getSharedPreferences("ajustes", Context.MODE_PRIVATE)

    // ── sesión ──────────────────────────────────────────────────────────────
    var token: String?
        get() = p.getString("token", null)
        set(v) { p.edit().putString("token", v).apply() }
    var email: String?
        get() = p.getString("email", null)
        set(v) { p.edit().putString("email", v).apply() }
    var nombre: String?
        get() = p.getString("nombre", null)
        set(v) { p.edit().putString("nombre", v).apply() }

    // ── apariencia ──────────────────────────────────────────────────────────
    var tema: String                       // "oscuro" por defecto
        get() = p.getString("tema", "oscuro") ?: "oscuro"
        set(v) { p.edit().putString("tema", v).apply() }

    // ── grupos de aviso (activables / silenciables por separado) ────────────
    // "precita" arranca desactivado; los demás grupos, activados.
    fun avisoActivo(grupo: String): Boolean = p.getBoolean("aviso_$grupo", grupo != GRUPO_PRECITA)
    /**
     * An explicit value written here overrides the default in avisoActivo, so precita stays
     * enabled once turned on.
     */
    fun setAviso(grupo: String, on: Boolean) { p.edit().putBoolean("aviso_$grupo", on).apply() }
    /** Silencio nocturno; activado por defecto. */
    var silencioNoche: Boolean
        get() = p.getBoolean("silencio_noche", true)
        set(v) { p.edit().putBoolean("silencio_noche", v).apply() }

    // ── indicadores de leído ────────────────────────────────────────────────
    var ultimoLeido: Long
        get() = p.getLong("ultimo_leido", 0L)
        set(v) { p.edit().putLong("ultimo_leido", v).apply() }
    /**
     * Ids are stored as strings because SharedPreferences has no Long set; entries that don't
     * parse as Long are dropped, and a new set is built on each read.
     */
    val leidos: Set<Long>
        get() = (p.getStringSet("leidos", emptySet()) ?: emptySet()).mapNotNull { it.toLongOrNull() }.toSet()

    fun marcarLeido(id: Long) {
        // Ids at or below the watermark already count as read, so the set only ever gains ids
        // above it.
        if (id <= ultimoLeido) return
        p.edit().putStringSet("leidos", (leidos + id).map { it.toString() }.toSet()).apply()
    }
    fun marcarTodo(hasta: Long) {
        // maxOf keeps the watermark from moving back: hasta 5 with ultimoLeido 8 leaves 8.
        // Clearing the set also forgets ids above the new mark: with leidos {12}, marcarTodo(10)
        // makes 12 new again.
        p.edit().putLong("ultimo_leido", maxOf(hasta, ultimoLeido)).putStringSet("leidos", emptySet()).apply()
    }
    /**
     * With ultimoLeido 10 and leidos {14}: 12 is new, 14 and 9 are not.
     */
    fun esNuevo(id: Long): Boolean = id > ultimoLeido && id !in leidos

    // ── notificaciones al sistema ───────────────────────────────────────────
    var ultimoNotificado: Long
        get() = p.getLong("ultimo_notificado", 0L)
        set(v) { p.edit().putLong("ultimo_notificado", v).apply() }

    // ── vista de contenedores ───────────────────────────────────────────────
    var ventasPorUnidades: Boolean
        get() = p.getBoolean("ventas_por_unidades", false)
        set(v) { p.edit().putBoolean("ventas_por_unidades", v).apply() }
    var filtroAlmacen: String?
        get() = p.getString("filtro_almacen", null)
        set(v) { p.edit().putString("filtro_almacen", v).apply() }
    var filtroCategoria: String?
        get() = p.getString("filtro_categoria", null)
        set(v) { p.edit().putString("filtro_categoria", v).apply() }
    var versionAvisada: Int
        get() = p.getInt("version_avisada", 0)
        set(v) { p.edit().putInt("version_avisada", v).apply() }

    // ── modo de conexión ────────────────────────────────────────────────────
    var modoConexion: String         // "auto" por defecto
        get() = p.getString("modo_conexion", "auto") ?: "auto"
        set(v) { p.edit().putString("modo_conexion", v).apply() }
    var servidorLocal: String        // host:puerto del servidor local
        get() = p.getString("servidor_local", SERVIDOR_LOCAL_DEFECTO) ?: SERVIDOR_LOCAL_DEFECTO
        set(v) { p.edit().putString("servidor_local", v).apply() }

    /**
     * Theme, notice flags, read markers, filters and connection settings survive logout; only
     * session data and ultimo_notificado are removed.
     */
    fun cerrarSesion() { p.edit().remove("token").remove("email").remove("nombre").remove("ultimo_notificado").apply() }

    companion object {
        const val SERVIDOR_LOCAL_DEFECTO = "10.10.0.2:8000"

        // grupos de aviso
        const val GRUPO_RECOGER = "recoger"
        const val GRUPO_LLEGO = "llego"
        const val GRUPO_PRECITA = "precita"
        const val GRUPO_SALIO = "salio"
        const val GRUPO_ALERTAS = "alertas"
        /**
         * Only the exact type "alerta:precita_lista" maps to precita; any other unlisted type
         * falls into GRUPO_ALERTAS.
         */
        fun grupoDe(tipo: String): String = when (tipo) {
            "disponible", "en_puerto", "liberado" -> GRUPO_RECOGER
            "recibido", "llego" -> GRUPO_LLEGO
            "alerta:precita_lista" -> GRUPO_PRECITA
            "salio" -> GRUPO_SALIO
            else -> GRUPO_ALERTAS
        }
    }
}
