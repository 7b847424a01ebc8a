package com.daltaren.contenedores.ui

import com.daltaren.contenedores.data.UsuarioOdoo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resuelve la conexión y entra a Odoo con el nombre y la clave que escribió el usuario.
 */
internal suspend fun entrarOdoo(e: Estado, login: String, clave: String): UsuarioOdoo {
    return withContext(Dispatchers.IO) {
        // Always passes true, unlike cargarDatosDia, which passes the caller's forzarPrueba.
        e.odoo.resolver(true)
        e.odoo.entrar(login, clave)
    }
}
