/*
 * Keeps a nullable token and a device id in the context's preferences DataStore. The token is
 * exposed as a Flow, and get() reads its current value through first(). The device id is created
 * once and reused after that.
 */
package com.fenneria.data

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class TokenStore(private val context: Context) {
    private val keyToken = stringPreferencesKey("token")
    private val keyDevice = stringPreferencesKey("device_id")

    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[keyToken] }

    suspend fun get(): String? = tokenFlow.first()

    /**
     * Passing null removes the key, so tokenFlow then emits null rather than a stale value.
     */
    suspend fun set(token: String?) {
        context.dataStore.edit { prefs ->
            if (token == null) prefs.remove(keyToken) else prefs[keyToken] = token
        }
    }

    /** Stable random device id, generated and stored on first use. */
    suspend fun deviceId(): String {
        val existing = context.dataStore.data.map { it[keyDevice] }.first()
        // A blank stored id counts as absent and is overwritten with a new UUID.
        if (!existing.isNullOrBlank()) return existing
        val fresh = UUID.randomUUID().toString()
        context.dataStore.edit { it[keyDevice] = fresh }
        return fresh
    }

    /**
     * If MANUFACTURER or MODEL is empty, trim removes the leftover edge space.
     */
    val deviceLabel: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
}
