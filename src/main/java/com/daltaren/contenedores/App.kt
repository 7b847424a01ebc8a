package com.daltaren.contenedores

import android.app.Application
import com.daltaren.contenedores.work.AvisosWorker

/** Al arrancar el proceso crea los canales de notificación y programa el trabajo en segundo plano. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AvisosWorker.canales(this)
        AvisosWorker.programar(this)
    }
}
