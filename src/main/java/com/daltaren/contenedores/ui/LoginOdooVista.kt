/*
 * Compose screen that collects Odoo credentials and hands them to the caller through onEntrar. The
 * caller owns the login progress and the error text, passed in as entrando and error, while the
 * typed user and password live only in saveable state inside this composable.
 */
package com.daltaren.contenedores.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Odoo login form: user and password fields, an optional error line, and a
// button that submits only when not already logging in and both fields are filled.
@Composable
fun LoginOdooVista(
    entrando: Boolean,
    error: String?,
    onEntrar: (usuario: String, clave: String) -> Unit,
) {
    val p = LocalPaleta.current
    // rememberSaveable keeps both typed values across recomposition and configuration changes such
    // as rotation, so the form is not wiped mid-entry.
    var usuario by rememberSaveable { mutableStateOf("") }
    var clave by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Seccion(titulo = "Entrar en Odoo") {
            T(
                "Las ventas se leen con tu usuario de Odoo, el mismo de Cuadre. Queda guardado " +
                    "en el teléfono para no volver a pedirlo.",
                size = 12.sp, color = p.fg2,
            )
            Campo(usuario, { usuario = it }, "Usuario de Odoo")
            Campo(clave, { clave = it }, "Contraseña", clave = true)
            // A null error hides the line, and only the caller can clear it.
            if (error != null) T(error, size = 12.sp, color = p.crit)
            // The button stays enabled while entrando is true, so the click guard is what stops
            // repeated submits. The user is checked with isNotBlank, so "  " with password "x"
            // does nothing. The password only needs isNotEmpty, so a password of spaces is
            // accepted. Values are passed untrimmed.
            Boton(
                if (entrando) "Entrando…" else "Entrar",
                modifier = Modifier.fillMaxWidth().height(42.dp),
                onClick = {
                    if (!entrando && usuario.isNotBlank() && clave.isNotEmpty()) onEntrar(usuario, clave)
                },
            )
        }
    }
}
