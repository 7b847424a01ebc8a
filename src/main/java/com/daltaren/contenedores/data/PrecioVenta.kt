package com.daltaren.contenedores.data

/** Una "tarifa" (precio) dentro de un producto, con la gente que la cobró. */
data class PrecioVenta(val precio: Double, val cantidad: Double, val subtotal: Double, val empleados: List<EmpleadoVenta>)
