/*
 * Stores the Odoo login, password, token, token expiry and a user JSON string as key-value
 * preferences under the application context. Each property reads and writes its key directly, with
 * no cached copy. olvidarOdoo clears all five keys in one edit.
 */
package com.daltaren.contenedores.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Guarda las credenciales de Odoo y el token en el dispositivo, cifrados cuando es posible. */
class Seguro(ctx: Context) {
    /**
     * Built once per instance. Any failure creating the key or the encrypted file falls back to a
     * separate plain file, so values saved in one file are not seen in the other.
     */
    private val prefs: SharedPreferences = try {
        val key = MasterKey.Builder(ctx.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            ctx.applicationContext, "seguro", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (_: Throwable) {
        // Si no se pueden crear las preferencias cifradas, se usan preferencias sin cifrar.
        ctx.applicationContext.getSharedPreferences("seguro_plano", Context.MODE_PRIVATE)
    }

    /**
     * Setters use apply(), which writes asynchronously; assigning null removes the key.
     */
    var odooLogin: String?; get() = prefs.getString("odoo_login", null); set(v) { prefs.edit().putString("odoo_login", v).apply() }
    var odooClave: String?; get() = prefs.getString("odoo_clave", null); set(v) { prefs.edit().putString("odoo_clave", v).apply() }
    var odooToken: String?; get() = prefs.getString("odoo_token", null); set(v) { prefs.edit().putString("odoo_token", v).apply() }
    /**
     * Reads 0 when no expiry has been stored.
     */
    var odooTokenVenceMs: Long; get() = prefs.getLong("odoo_token_vence", 0L); set(v) { prefs.edit().putLong("odoo_token_vence", v).apply() }
    var odooUsuarioJson: String?; get() = prefs.getString("odoo_usuario", null); set(v) { prefs.edit().putString("odoo_usuario", v).apply() }

    fun olvidarOdoo() {
        prefs.edit()
            .remove("odoo_login").remove("odoo_clave").remove("odoo_token")
            .remove("odoo_token_vence").remove("odoo_usuario").apply()
    }
}
