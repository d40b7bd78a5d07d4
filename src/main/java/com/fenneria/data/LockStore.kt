package com.fenneria.data

import android.content.Context
import java.security.MessageDigest

class LockStore(context: Context) {

    private val prefs = context.getSharedPreferences("true_lock", Context.MODE_PRIVATE)

    /**
     * Hashes the UTF-8 bytes and stores lowercase hex, two characters per byte.
     */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    val hasPasscode: Boolean get() = prefs.contains(KEY_PASS)
    val hasDuress: Boolean get() = prefs.contains(KEY_DURESS)

    fun setPasscode(code: String?) {
        val editor = prefs.edit()
        // A null or empty code deletes the hash, so hasPasscode turns false.
        if (code.isNullOrEmpty()) editor.remove(KEY_PASS) else editor.putString(KEY_PASS, sha256(code))
        editor.apply()
    }

    fun setDuress(code: String?) {
        val editor = prefs.edit()
        if (code.isNullOrEmpty()) editor.remove(KEY_DURESS) else editor.putString(KEY_DURESS, sha256(code))
        editor.apply()
    }

    /**
     * With no stored hash, every code fails to match.
     */
    fun matchesPasscode(code: String): Boolean = prefs.getString(KEY_PASS, null)?.let { it == sha256(code) } ?: false
    fun matchesDuress(code: String): Boolean = prefs.getString(KEY_DURESS, null)?.let { it == sha256(code) } ?: false

    fun clear() = prefs.edit().clear().apply()

    companion object {
        private const val KEY_PASS = "passcode_hash"
        private const val KEY_DURESS = "duress_hash"
    }
}
