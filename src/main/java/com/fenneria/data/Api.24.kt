package com.fenneria.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.serialization.decodeFromString

class Api {

    suspend fun toggleChatReaction(messageId: Int, emoji: String): ChatMessage {
        val path = "/api/chat/messages/$messageId/reactions"
        val body: Any = ChatReactionIn(emoji)
        val r = client.post(abs(path)) {
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
        }
        val text = r.bodyAsText()
        // A blank body is treated as Unit, as for endpoints without a response.
        return if (text.isBlank()) Unit as ChatMessage
               else json.decodeFromString<ChatMessage>(text)
    }

    /** Total unread support DMs. */
    suspend fun supportUnreadCount(): Int =
        getJson<UnreadCount>("/api/dm/unread-count", emptyMap()).count

    /** Messages of the support DM, only those after [afterId] when given. */
    suspend fun supportMessages(afterId: Int? = null): List<DirectMessage> {
        val q = buildMap<String, String> { afterId?.let { put("after_id", it.toString()) } }
        return getJson("/api/dm/messages", q)
    }
}
