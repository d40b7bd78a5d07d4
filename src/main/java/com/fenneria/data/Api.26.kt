package com.fenneria.data

import android.content.Context
import android.net.Uri
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import java.io.FileNotFoundException

class Api {

    /** Envoie un message dans la boîte support d'un utilisateur. */
    suspend fun postStaffSupport(userId: Int, text: String, mediaUrl: String? = null, mediaType: String? = null, replyToId: Int? = null): DirectMessage {
        val payload: Any = SupportSend(text, mediaUrl, mediaType, replyToId)
        val response = client.post(abs("/api/dm/inbox/$userId/messages")) {
            // Without an auth value, no Authorization header is sent.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(payload)
        }
        val raw = response.bodyAsText()
        @Suppress("CAST_NEVER_SUCCEEDS")
        return if (raw.isBlank()) Unit as DirectMessage else json.decodeFromString(DirectMessage.serializer(), raw)
    }

    // ── Stickers ───────────────────────────────────────────────────────────
    suspend fun stickers(): List<Sticker> = getJson("/api/stickers", emptyMap())

    // ── Uploads (multipart) ────────────────────────────────────────────────
    suspend fun uploadChat(bytes: ByteArray, fileName: String, contentType: String): UploadResponse =
        uploadMultipart("/api/uploads/chat", bytes, fileName, contentType)

    suspend fun uploadAvatar(bytes: ByteArray, fileName: String, contentType: String): UploadResponse =
        uploadMultipart("/api/uploads/avatar", bytes, fileName, contentType)

    /** Lit le contenu de l'Uri, l'envoie vers /api/uploads/chat et renvoie l'URL obtenue. */
    @Throws(FileNotFoundException::class)
    suspend fun uploadMedia(ctx: Context, uri: Uri): String {
        // Falls back to image/jpeg when the resolver reports no type.
        val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
        // openInputStream throws FileNotFoundException for an unopenable Uri; a null stream fails
        // here instead.
        val stream = ctx.contentResolver.openInputStream(uri)!!
        // Reads the whole file into memory; use closes the stream even if reading fails.
        val bytes = stream.use { it.readBytes() }
        // Only image/png gets "png"; every other type, even non-image ones, gets "jpg" while the
        // real type is still sent.
        val ext = if (mime == "image/png") "png" else "jpg"
        return uploadChat(bytes, "proof.$ext", mime).url
    }

}
