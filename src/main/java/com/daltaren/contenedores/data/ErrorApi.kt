package com.daltaren.contenedores.data

// Error devuelto por la API, con su codigo y mensaje.
class ErrorApi(val codigo: Int, mensaje: String) : Exception(mensaje)
