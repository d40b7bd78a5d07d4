package com.fenneria.data

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class LockStore(context: Context) {

    private val prefs = context.getSharedPreferences("true_lock", Context.MODE_PRIVATE)

    /**
     * Hashes the UTF-8 bytes into lowercase hex, two characters per byte: the form stored before
     * salting.
     */
    private fun sha256(s: String): String = hex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * PBKDF2 with a random salt, stored as "salt:hash" in the same hex. A hash stored before
     * salting (plain SHA-256, no ':') is still matched in that form.
     */
    private fun hash(s: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String =
        hex(salt) + ":" + hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(s.toCharArray(), salt, 20_000, 256)).encoded)

    private fun matches(stored: String, code: String): Boolean = if (':' in stored)
        stored == hash(code, stored.substringBefore(':').chunked(2).map { it.toInt(16).toByte() }.toByteArray())
    else stored == sha256(code)

    val hasPasscode: Boolean get() = prefs.contains(KEY_PASS)
    val hasDuress: Boolean get() = prefs.contains(KEY_DURESS)

    fun setPasscode(code: String?) {
        val editor = prefs.edit()
        // A null or empty code deletes the hash, so hasPasscode turns false.
        if (code.isNullOrEmpty()) editor.remove(KEY_PASS) else editor.putString(KEY_PASS, hash(code))
        editor.apply()
    }

    fun setDuress(code: String?) {
        val editor = prefs.edit()
        if (code.isNullOrEmpty()) editor.remove(KEY_DURESS) else editor.putString(KEY_DURESS, hash(code))
        editor.apply()
    }

    /**
     * With no stored hash, every code fails to match.
     */
    fun matchesPasscode(code: String): Boolean = prefs.getString(KEY_PASS, null)?.let { matches(it, code) } ?: false
    fun matchesDuress(code: String): Boolean = prefs.getString(KEY_DURESS, null)?.let { matches(it, code) } ?: false

    fun clear() = prefs.edit().clear().apply()

    companion object {
        private const val KEY_PASS = "passcode_hash"
        private const val KEY_DURESS = "duress_hash"
    }
}
