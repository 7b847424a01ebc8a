package com.daltaren.contenedores.ui

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Formateo de fechas en español. */
object Fecha {
    private val es = Locale("es", "ES")
    /**
     * Read once when the object loads, so later zone changes are not picked up.
     */
    private val zona: ZoneId = ZoneId.systemDefault()
    private val hhmm = DateTimeFormatter.ofPattern("HH:mm", es)
    private val diaCorto = DateTimeFormatter.ofPattern("EEE d MMM", es)

    /** Fecha y hora local, y si la marca traía hora; null si no se puede leer. */
    fun parse(s: String?): Pair<LocalDateTime, Boolean>? {
        if (s.isNullOrBlank()) return null
        return runCatching {
            when {
                // A bare date starts at midnight and is marked as having no time.
                s.length == 10 -> LocalDate.parse(s).atStartOfDay() to false
                s.endsWith("Z") -> LocalDateTime.ofInstant(Instant.parse(s), zona) to true
                // Only the text after the date is searched, so the date's own hyphens never count
                // as an offset. Input shorter than 10 characters makes substring throw, and parse
                // returns null.
                s.substring(10).contains(Regex("[+-]\\d{2}:?\\d{2}$")) ->
                    OffsetDateTime.parse(s.replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2"))
                        .atZoneSameInstant(zona).toLocalDateTime() to true
                else -> LocalDateTime.parse(s.take(19)) to true
            }
        }.getOrNull()
    }

    /** "hoy", "ayer", "mañana" o "vie 17 abr"; si es hoy añade la hora. */
    fun dia(s: String?): String? {
        val (t, conHora) = parse(s) ?: return null
        val d = ChronoUnit.DAYS.between(LocalDate.now(zona), t.toLocalDate())
        val base = when (d) {
            0L -> "hoy"
            -1L -> "ayer"
            1L -> "mañana"
            else -> t.format(diaCorto).replace(".", "")
        }
        return if (conHora && d == 0L) "$base ${t.format(hhmm)}" else base
    }

    /** "hace 3 min", "hace 4 h", "hace 9 d"… */
    fun hace(s: String?): String? {
        val (t, conHora) = parse(s) ?: return null
        val now = LocalDateTime.now(zona)
        if (!conHora) {
            val d = ChronoUnit.DAYS.between(t.toLocalDate(), now.toLocalDate())
            // Date-only stamps count whole days, and today or future dates give "hoy".
            return if (d <= 0) "hoy" else "hace $d d"
        }
        val min = ChronoUnit.MINUTES.between(t, now)
        return when {
            // Future stamps give negative minutes and show as "ahora".
            min < 1 -> "ahora"
            min < 60 -> "hace $min min"
            // Up to 47 hours is shown in hours: 2879 min gives "hace 47 h", 2880 gives "hace 2 d".
            min < 60 * 48 -> "hace ${min / 60} h"
            else -> "hace ${min / (60 * 24)} d"
        }
    }

    /** Etiqueta del header del día: "Hoy · …", "Ayer · …" o "vie …". */
    fun etiquetaDia(d: LocalDate): String {
        val base = d.format(diaCorto).replace(".", "")
        val diff = ChronoUnit.DAYS.between(d, LocalDate.now(zona))
        return when (diff) {
            0L -> "Hoy · $base"
            1L -> "Ayer · $base"
            else -> base
        }
    }

    fun hora(t: LocalDateTime): String = t.format(hhmm)

    /** Tiempo relativo a partir de un epoch en ms: "hace X min/h/d" (o "ahora"). */
    fun haceMs(ms: Long): String {
        val min = (System.currentTimeMillis() - ms) / 60_000
        return when {
            min < 1 -> "ahora"
            min < 60 -> "hace $min min"
            min < 60 * 48 -> "hace ${min / 60} h"
            else -> "hace ${min / (60 * 24)} d"
        }
    }

    /** True si la marca es de un día anterior a hoy. */
    fun pasada(s: String?): Boolean {
        val (t, _) = parse(s) ?: return false
        return t.toLocalDate().isBefore(LocalDate.now(zona))
    }
}
