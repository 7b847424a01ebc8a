/*
 * An Odoo user with role flags; sales access needs admin, root or supervisor_almacen set to true,
 * and a missing role counts as false.
 */
package com.daltaren.contenedores.data

data class UsuarioOdoo(
    val uid: Int,
    val login: String,
    val nombre: String,
    val roles: Map<String, Boolean>
) {
    val puedeVerVentas: Boolean
        get() = roles["admin"] == true || roles["root"] == true || roles["supervisor_almacen"] == true
}
