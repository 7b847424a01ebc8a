package com.daltaren.contenedores.ui

import com.daltaren.contenedores.data.Detalle
import com.daltaren.contenedores.data.Resultado

/** Pide a la API el detalle del contenedor. */
internal suspend fun cargarDetalle(estado: Estado, cntr: String): Resultado<Detalle> =
    estado.api.detalle(cntr)
