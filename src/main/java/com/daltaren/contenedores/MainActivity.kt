package com.daltaren.contenedores

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.daltaren.contenedores.data.Api
import com.daltaren.contenedores.ui.Capa
import com.daltaren.contenedores.ui.Estado
import com.daltaren.contenedores.ui.Raiz
import com.daltaren.contenedores.ui.TemaApp
import com.daltaren.contenedores.ui.clara
import com.daltaren.contenedores.ui.esOscuro
import com.daltaren.contenedores.ui.oscura
import com.daltaren.contenedores.work.PushService

class MainActivity : FragmentActivity() {

    private var estado: Estado? = null

    // Intent recibido antes de que exista el estado; se procesa en cuanto arranca la interfaz.
    var pendiente: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendiente = intent
        setContent {
            val scope = rememberCoroutineScope()
            val e = estado ?: Estado(this, scope).also { estado = it }
            // Las barras del sistema toman el color de fondo del tema, con iconos que contrasten.
            val oscuro = esOscuro(e.tema)
            LaunchedEffect(oscuro) {
                val p = if (oscuro) oscura else clara
                enableEdgeToEdge(
                    statusBarStyle = if (oscuro) SystemBarStyle.dark(p.bg.toArgb())
                        else SystemBarStyle.light(p.bg.toArgb(), p.fg.toArgb()),
                    navigationBarStyle = if (oscuro) SystemBarStyle.dark(p.bg.toArgb())
                        else SystemBarStyle.light(p.bg.toArgb(), p.fg.toArgb()),
                )
            }

            LaunchedEffect(Unit) {
                pendiente?.let { procesar(it) }
                pendiente = null
                // Android 13+ exige el permiso antes de poder mostrar notificaciones.
                if (Build.VERSION.SDK_INT >= 33)
                    requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 1)
                e.buscarActualizacion()
                PushService.registrar(this@MainActivity)
            }
            TemaApp(e.tema) {
                Raiz(e, { ok, fallo -> pedirHuella(ok, fallo) }, { abrirLogin() })
            }
        }
    }

    // Intents que llegan con la actividad ya abierta.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        procesar(intent)
    }

    /** Atiende un intent entrante: vuelta del login, toque en un aviso o en un contenedor, o petición de actualizar. */
    private fun procesar(i: Intent) {
        val e = estado ?: return run { pendiente = i }
        // Enlace de vuelta del login: "contenedores://auth". Se entrega la URL entera.
        i.data?.takeIf { it.scheme == "contenedores" && it.host == "auth" }
            ?.let { e.alVolverDelLogin(it) }
        val aviso = i.getLongExtra("aviso", 0L)
        if (aviso > 0) { e.aj.marcarLeido(aviso); e.refrescarInsignia() }
        i.getStringExtra("cntr")?.takeIf { it.isNotBlank() }?.let { cid ->
            e.capas.clear(); e.abrir(Capa.Detalle(cid))
        }
        if (i.getBooleanExtra("actualizar", false)) e.buscarActualizacion()
    }

    // Instante en que la app pasó a segundo plano. Si vuelve tras más de 5 minutos, hay que
    // desbloquear de nuevo. Se usa `elapsedRealtime`, que no salta con los cambios de hora del sistema.
    private var enFondoDesde = 0L

    override fun onStart() {
        super.onStart()
        val e = estado ?: return
        if (enFondoDesde > 0 && SystemClock.elapsedRealtime() - enFondoDesde > 5 * 60_000L)
            e.desbloqueado = false
    }

    override fun onStop() {
        super.onStop()
        enFondoDesde = SystemClock.elapsedRealtime()
    }

    fun pedirHuella(ok: () -> Unit, fallo: (String) -> Unit) {
        // En API 30+ se admite también el bloqueo del dispositivo; por debajo, sólo biometría.
        val fuerzas = if (Build.VERSION.SDK_INT >= 30)
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        else
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
            BiometricManager.Authenticators.BIOMETRIC_WEAK
        if (BiometricManager.from(this).canAuthenticate(fuerzas) !=
            BiometricManager.BIOMETRIC_SUCCESS) { ok(); return }  // sin huella ni bloqueo se sigue de todos modos
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Entrar en Contenedores")
            .setSubtitle("Usa tu huella o el bloqueo del teléfono")
            .also { b ->
                b.setAllowedAuthenticators(fuerzas)
                // Sin credencial del dispositivo el diálogo necesita su propio botón de cancelar.
                if (Build.VERSION.SDK_INT < 30)
                    b.setNegativeButtonText("Cancelar")
            }.build()
        BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(r: BiometricPrompt.AuthenticationResult) = ok()
                override fun onAuthenticationError(code: Int, errString: CharSequence) = fallo(errString.toString())
            }).authenticate(info)
    }

    // Abre el login en una Custom Tab; si no se puede, en el navegador.
    fun abrirLogin() {
        val url = Api.urlLogin("${Build.MANUFACTURER} ${Build.MODEL}")
        try {
            val t = CustomTabsIntent.Builder()
                .setShowTitle(true).build()
            t.launchUrl(this, Uri.parse(url))
        }
        catch (e: Exception) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
}
