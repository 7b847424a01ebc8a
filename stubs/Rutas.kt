// Test routing (the host's part, not the app's): sends https://*.example to the stand-in server
// on http://127.0.0.1:<System property stubs.puerto>. Installed once per JVM (guarded by the
// System property stubs.rutas, since Robolectric may load this object in several classloaders);
// every other https host and every other protocol keeps the JDK's own handler.
package stubs

import java.net.ConnectException
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object Rutas {
    fun instalar() {
        synchronized(System.getProperties()) {
            if (System.getProperty("stubs.rutas") != null) return
            val normal = URL("https://localhost/") // antes de la fábrica: lleva el manejador https del JDK
            try {
                URL.setURLStreamHandlerFactory { p -> if (p == "https") Manejador(normal) else null }
                System.setProperty("stubs.rutas", "1")
            } catch (e: Error) {
                throw IllegalStateException("ya hay otra URLStreamHandlerFactory en esta JVM", e)
            }
        }
    }

    private class Manejador(val normal: URL) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection = openConnection(u, null)
        override fun openConnection(u: URL, p: Proxy?): URLConnection {
            if (!u.host.endsWith(".example")) URL(normal, u.toExternalForm()).let { return if (p == null) it.openConnection() else it.openConnection(p) }
            val puerto = System.getProperty("stubs.puerto") ?: throw ConnectException("stubs sin arrancar (${u.host})")
            return URL("http://127.0.0.1:$puerto${u.file}").openConnection(Proxy.NO_PROXY)
        }
    }
}
