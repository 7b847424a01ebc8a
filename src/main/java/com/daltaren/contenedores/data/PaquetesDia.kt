package com.daltaren.contenedores.data

/** Paquetes registrados en un día, con el desglose por usuario. */
data class PaquetesDia(val fecha: String, val paquetes: Int, val total: Double, val usuarios: List<PaquetesUsuario>)
