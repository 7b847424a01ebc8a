package com.daltaren.contenedores.data

/** La API remota respondió 401 con el error `no_autenticado`. */
class NoAutenticado(val email: String? = null, val prohibido: Boolean = false) : Exception("no autenticado")
