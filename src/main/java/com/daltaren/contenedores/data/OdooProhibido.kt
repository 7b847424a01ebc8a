package com.daltaren.contenedores.data

/** La API respondió 403: sin permiso en Odoo. */
class OdooProhibido(mensaje: String) : Exception(mensaje)
