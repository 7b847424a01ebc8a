/*
 * Writes the image bytes to a cache file and opens the system share chooser with a content URI to
 * that file.
 */
package com.daltaren.contenedores.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

fun compartir(ctx: Context, cntr: String, odooRef: String?, bytes: ByteArray) {
    // PNG files start with 0x89 'P' 'N' 'G'; anything else is shared as JPEG
    val png = bytes.size > 8 && bytes[1] == 0x50.toByte() && bytes[2] == 0x4E.toByte()
    // One file per cntr, so sharing the same cntr again overwrites its earlier file.
    val f = File(ctx.cacheDir, "compartir/constancia_$cntr.${if (png) "png" else "jpg"}")
    f.parentFile?.mkdirs()
    f.writeBytes(bytes)
    // getUriForFile throws unless a FileProvider with this authority covers the cache subfolder.
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".archivos", f)
    val i = Intent(Intent.ACTION_SEND).setType(if (png) "image/png" else "image/jpeg")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_TEXT, "Constancia $cntr" + (odooRef?.let { " · $it" } ?: ""))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // NEW_TASK lets this start from a non-Activity context.
    ctx.startActivity(Intent.createChooser(i, "Compartir constancia").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
