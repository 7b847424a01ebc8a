package com.daltaren.contenedores.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.daltaren.contenedores.data.UsuarioOdoo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate

@Composable
fun PantallaVentas(e: Estado) {
    val scope = rememberCoroutineScope()
    var fecha by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    var sub by rememberSaveable { mutableStateOf("hoy") }
    var datos by remember { mutableStateOf<DatosVentas?>(null) }
    var cargando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var conSesion by remember { mutableStateOf(e.odoo.conSesion) }
    var porUnidades by remember { mutableStateOf(e.aj.ventasPorUnidades) }
    var entrando by remember { mutableStateOf(false) }
    var errorLogin by remember { mutableStateOf<String?>(null) }

    // fecha is kept as an ISO text so rememberSaveable can store it; LocalDate.toString writes the
    // same yyyy-MM-dd form that parse reads back.
    val dia = LocalDate.parse(fecha)

    // Pide en segundo plano las ventas del día mostrado; con `forzar` no se reutiliza lo guardado.
    fun cargar(forzar: Boolean = false) {
        if (conSesion) {
            scope.launch {
                error = null
                cargando = true
                val r = e.obtenerVentas(dia, forzar)
                when {
                    // The shown day follows the date in the answer; if it differs from the
                    // requested day, changing fecha restarts the effect keyed on it and loads
                    // again.
                    r is ResultadoVentas.Datos -> { datos = r.datos; fecha = r.datos.fecha.toString() }
                    else -> {
                        // sin red / ninguna opción: se MANTIENE lo que haya (nada se borra), solo se avisa
                        val previo = e.ventasPorDia[dia.toString()] ?: datos
                        if (previo != null) datos = previo
                        // The error appears only when what stays on screen is not from the
                        // requested day.
                        if (previo == null || previo.fecha != dia) {
                            error = "Sin conexión y sin ventas guardadas de ese día"
                        }
                    }
                }
                cargando = false
            }
        }
    }

    // Cambia el día mostrado o la sesión:
    // * con sesión: primero se pinta al instante lo de la memoria (y, si no hay, lo guardado con ese
    //   día en el móvil), y solo entonces se pide en segundo plano lo nuevo del día.
    // * sin sesión: se manda directo a pedir ventas.
    LaunchedEffect(fecha, conSesion) {
        if (!conSesion) {
            cargar()
            return@LaunchedEffect
        }
        val f = fecha
        // The memory cache is checked first; the stored copy is read on the IO dispatcher.
        val previo = e.ventasPorDia[f] ?: withContext(Dispatchers.IO) { e.ventasGuardadas(f) }
        if (previo != null) datos = previo
        else if (datos?.fecha != dia) datos = null   // nada guardado de ese día → limpia y avisa al pedir
        cargar()
    }

    // Cada vez que la pantalla vuelve a primer plano se comprueba el estado real de la sesión y,
    // si la hay, se recargan los datos.
    val lc = LocalLifecycleOwner.current
    LaunchedEffect(lc) {
        // This block runs again on every resume and is cancelled when the screen leaves RESUMED.
        lc.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (e.motor.estadoDeSesion() is ResultadoSesion.Presente) {
                // This does nothing while conSesion is false, even if the session is present.
                cargar()
            }
        }
    }

    VentasVista(
        dia, sub, datos, cargando, error,
        e.conexion, e.usuarioOdoo, conSesion, porUnidades,
        entrando, errorLogin,
        { sub = it },
        // Solo mueve el día: el LaunchedEffect(fecha) se encarga de pintar lo que haya y luego recargar
        // en segundo plano.
        { fecha = it.toString() },
        { cargar(forzar = true) },
        { valor ->
            porUnidades = valor
            // e.scope is used so the save is not cancelled when this screen leaves composition.
            e.scope.launch { e.ajustes.ventasPorUnidades(valor); e.guardarAjustes() }
        },
        { e.abrir(Capa.Ajustes) },
        // "Entrar a Odoo" lleva directo a la pantalla de Ajustes.
        { e.abrir(Capa.Ajustes) },
        { usuario, clave ->
            if (!entrando) {
                entrando = true; errorLogin = null
                scope.launch {
                    val r = e.motor.login(usuario, clave)
                    if (r.ok) {
                        e.conexion = e.conexion.copy(sesion = EstadoSesion.PRESENTE)
                        // ¿Devolvió usuario+clave desde Ajustes (el auto-login)? Guárdalos.
                        if (r.data.contains("\"guardar\":true")) {
                            e.usuarioOdoo = UsuarioOdoo(r.data.atributo("usuario"), r.data.atributo("clave"))
                            e.ajustes.usuarioOdoo(e.usuarioOdoo)
                            e.guardarAjustes()
                        }
                        // Setting conSesion restarts the effect keyed on it, which loads the day.
                        conSesion = true
                    } else {
                        errorLogin = r.error ?: "No se pudo entrar"
                    }
                    entrando = false
                }
            }
        },
        {
            scope.launch {
                e.motor.cerrarSesion()   // borra las cookies guardadas
                conSesion = false
                datos = null             // no mostrar números de la cuenta que sale
            }
        }
    )
}

private const val TRES_MIN = 3 * 60 * 1000L
