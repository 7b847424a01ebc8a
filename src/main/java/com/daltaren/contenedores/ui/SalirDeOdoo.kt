/*
 * Logs out of Odoo by delegating to the Odoo client held in Estado.
 */
package com.daltaren.contenedores.ui

/**
 * cerrarSesion runs this on Dispatchers.IO before it clears the user and loaded sales.
 */
internal fun salirDeOdoo(e: Estado) = e.odoo.salirDeOdoo()
