package com.daltaren.contenedores.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Cache of photo bytes, keyed by container.
internal val fotos = HashMap<String, ByteArray>()

// Returns the cached photo, or loads it from the API on the IO dispatcher; failures yield null,
// but a cancelled load is passed on so that it is not taken for a missing photo.
internal suspend fun cargarFoto(e: Estado, cntr: String): ByteArray? {
    fotos[cntr]?.let { return it }
    val b = runCatching { withContext(Dispatchers.IO) { e.api.constancia(cntr) } }
        .onFailure { if (it is CancellationException) throw it }.getOrNull()
    // Only successful loads are cached, so a failed fetch is retried on the next call.
    if (b != null) fotos[cntr] = b
    return b
}

internal fun bitmap(b: ByteArray?): Bitmap? =
    if (b == null) null else runCatching { BitmapFactory.decodeByteArray(b, 0, b.size) }.getOrNull()
