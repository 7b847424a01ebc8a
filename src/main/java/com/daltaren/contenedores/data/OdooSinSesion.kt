package com.daltaren.contenedores.data

/** No hay forma de obtener un token de Odoo (sin sesión ni credenciales guardadas). */
class OdooSinSesion : Exception("Hay que entrar en Odoo")
