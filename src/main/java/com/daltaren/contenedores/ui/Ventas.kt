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
    // Each state is kept as an object too, since the loading helpers (cargarVentas…) take MutableStates.
    val fechaS = rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    var fecha by fechaS
    var sub by rememberSaveable { mutableStateOf("hoy") }
    val datosS = remember { mutableStateOf<DatosVentas?>(null) }
    var datos by datosS
    val cargandoS = remember { mutableStateOf(false) }
    val cargando by cargandoS
    val errorS = remember { mutableStateOf<String?>(null) }
    var error by errorS
    val conSesionS = remember { mutableStateOf(e.odoo.conSesion) }
    val conSesion by conSesionS
    val porUnidadesS = remember { mutableStateOf(e.aj.ventasPorUnidades) }
    val porUnidades by porUnidadesS
    val entrandoS = remember { mutableStateOf(false) }
    val entrando by entrandoS
    val errorLoginS = remember { mutableStateOf<String?>(null) }
    val errorLogin by errorLoginS

    // fecha is kept as an ISO text so rememberSaveable can store it; LocalDate.toString writes the
    // same yyyy-MM-dd form that parse reads back.
    val dia = LocalDate.parse(fecha)

    // Pide en segundo plano las ventas del día mostrado; con `forzar` se vuelve a probar la conexión local.
    fun cargar(forzar: Boolean = false) {
        if (conSesion) {
            error = null
            // Sin red: cargarVentas deja lo que haya (nada se borra) y solo avisa. El día se lee de
            // fecha al llamar, así la recarga al volver a primer plano pide el día que se ve.
            cargarVentas(scope, conSesionS, LocalDate.parse(fecha), e, cargandoS, fechaS, datosS, errorS, forzar)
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
        val previo = e.ventasPorDia[f] ?: withContext(Dispatchers.IO) { datosGuardados(e, f) }
        if (previo != null) datos = previo
        else if (datos?.fecha != dia) datos = null   // nada guardado de ese día → limpia y avisa al pedir
        cargar()
        // Mientras el día mostrado sea hoy, se recarga cada 3 min (hasta que cambie el día o la sesión).
        if (dia == LocalDate.now()) refrescarVentasHoy(scope, conSesionS, dia, e, cargandoS, fechaS, datosS, errorS)
    }

    // Cada vez que la pantalla vuelve a primer plano se comprueba el estado real de la sesión y,
    // si la hay, se recargan los datos.
    val lc = LocalLifecycleOwner.current
    LaunchedEffect(lc) {
        // This block runs again on every resume and is cancelled when the screen leaves RESUMED.
        lc.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (e.odoo.conSesion) {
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
            // La elección se guarda en Ajustes.ventasPorUnidades.
            onPorUnidadesChanged(e, porUnidadesS, valor)
        },
        { e.abrir(Capa.Ajustes) },
        // "Entrar a Odoo" lleva directo a la pantalla de Ajustes.
        { e.abrir(Capa.Ajustes) },
        { usuario, clave ->
            if (!entrando) {
                // Setting conSesion restarts the effect keyed on it, which loads the day.
                onLoginConfirmado(scope, entrandoS, errorLoginS, e, conSesionS, usuario, clave)
            }
        },
        {
            // cerrarSesion olvida la sesión de Odoo y no deja mostrar números de la cuenta que sale
            onCerrarSesion(scope, e, conSesionS, datosS)
        }
    )
}
