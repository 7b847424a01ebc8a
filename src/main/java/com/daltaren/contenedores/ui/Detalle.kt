package com.daltaren.contenedores.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Cache of photo bytes, keyed by container.
internal val fotos = HashMap<String, ByteArray>()

// Returns the cached photo, or loads it from the API on the IO dispatcher; failures yield null.
internal suspend fun cargarFoto(e: Estado, cntr: String): ByteArray? {
    fotos[cntr]?.let { return it }
    val b = runCatching { withContext(Dispatchers.IO) { e.api.constancia(cntr) } }.getOrNull()
    // Only successful loads are cached, so a failed fetch is retried on the next call.
    if (b != null) fotos[cntr] = b
    return b
}

internal fun bitmap(b: ByteArray?): Bitmap? =
    if (b == null) null else runCatching { BitmapFactory.decodeByteArray(b, 0, b.size) }.getOrNull()
