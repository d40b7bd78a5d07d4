package com.fenneria.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders

// The requests that fetch the giveaway info, post a chat message and load chat reactions.
// Each builds an HTTP call, sends it and decodes the reply. Members used here and declared
// elsewhere in the class:
//   private val baseUrl: String
//   val json: Json
//   val client: HttpClient
//   private fun abs(path: String): String
//   private suspend fun authHeader(): String?
//   private suspend inline fun <reified T> getJson(path: String, params: Map<String, String>): T
class Api {

    // --- Giveaways
    suspend fun giveawayInfo(): GiveawayInfo = getJson("/api/chat/giveaway-info", emptyMap())

    // --- Chat
    suspend fun postChat(text: String, mediaUrl: String? = null, mediaType: String? = null, channel: String = "general", replyToId: Int? = null): ChatMessage? {
        val body: Any = SendChat(text, mediaUrl, mediaType, replyToId)
        val response = client.post(abs("/api/chat/messages?channel=$channel")) {
            // When authHeader() returns null, the request is sent with no Authorization header.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
            setBody(body)
        }
        // The reply is read as plain text so a blank body can be checked before decoding.
        val reply = response.bodyAsText()
        // A blank reply is taken as Unit, the result of calls that return nothing
        return if (reply.isBlank()) Unit as ChatMessage?
        else json.decodeFromString(ChatMessage.serializer(), reply)
    }

    /**
     * An empty list returns at once with no request. Otherwise the ids are comma-joined, so [3, 7]
     * sends message_ids=3,7.
     */
    suspend fun chatReactions(messageIds: List<Int>): List<MessageReactionsBatch> =
        if (messageIds.isEmpty()) emptyList()
        else getJson<List<MessageReactionsBatch>>("/api/chat/reactions?message_ids=${messageIds.joinToString(",")}", emptyMap())

}
