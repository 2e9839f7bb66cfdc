package com.garmenix.printer.agent.data.identity

import android.content.Context
import android.os.Build
import java.util.UUID

/**
 * This device's identity: a UUID made once and kept, the agent name, and the api token and
 * approval the backend gave it. Backed by plain SharedPreferences.
 */
class IdentityStore(context: Context) {

    private val prefs = context.getSharedPreferences("garmenix_identity", Context.MODE_PRIVATE)

    val uuid: String
        get() = prefs.getString(K_UUID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(K_UUID, it).apply()
        }

    val name: String
        get() = prefs.getString(K_NAME, null) ?: Build.MODEL.orEmpty()

    val platform: String get() = "android"

    var token: String?
        get() = prefs.getString(K_TOKEN, null)
        set(v) = prefs.edit().putString(K_TOKEN, v).apply()

    var approved: Boolean
        get() = prefs.getBoolean(K_APPROVED, false)
        set(v) = prefs.edit().putBoolean(K_APPROVED, v).apply()

    val hasToken: Boolean get() = !token.isNullOrBlank()

    /** The token's last four characters, or null when there is none. */
    fun tokenHint(): String? = token?.takeIf { it.isNotBlank() }?.let { "…" + it.takeLast(4) }

    /** Takes the identity the backend issued on a claim. */
    fun adoptIdentity(uuid: String, token: String, approved: Boolean, name: String?) {
        prefs.edit().putString(K_UUID, uuid).putString(K_TOKEN, token).putBoolean(K_APPROVED, approved)
            .apply { if (name != null) putString(K_NAME, name) }.apply()
    }

    /** Forgets the pairing (token, approval, name); the UUID stays. */
    fun wipe() = prefs.edit().remove(K_TOKEN).remove(K_APPROVED).remove(K_NAME).apply()

    private companion object {
        const val K_UUID = "uuid"
        const val K_NAME = "name"
        const val K_TOKEN = "token"
        const val K_APPROVED = "approved"
    }
}
