package com.daltaren.contenedores.ui

import androidx.compose.runtime.MutableState
import com.daltaren.contenedores.data.NoAutenticado
import com.daltaren.contenedores.data.OdooSinSesion

/**
 * Entra a Odoo con el usuario y la clave que se escribieron. Si falla,
 * deja el motivo en errorLogin.
 */
internal suspend fun intentarEntrar(
    e: Estado,
    login: String,
    clave: String,
    conSesion: MutableState<Boolean>,
    errorLogin: MutableState<String?>,
    entrando: MutableState<Boolean>,
) {
    try {
        val usuario = entrarOdoo(e, login, clave)
        e.usuarioOdoo = usuario
        conSesion.value = true
    } catch (ex: NoAutenticado) {
        // No errorLogin message here; e.sesionCaducada handles this case.
        e.sesionCaducada()
    } catch (ex: OdooSinSesion) {
        errorLogin.value = "Usuario o contraseña de Odoo incorrectos"
    } catch (ex: Exception) {
        // Must stay the last catch, or it would swallow the two cases above.
        errorLogin.value = "No se pudo entrar: ${ex.message ?: "sin conexión"}"
    } finally {
        // Runs on every path, so the entering flag always clears.
        entrando.value = false
    }
}
