package com.fenneria.data

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders

// This file shows part of the Api class. This part holds the requests for the
// app settings, the news list, a single news post, and liking a news post.
//
// Members of the class used here, declared in other parts:
//   private final String getBaseUrl()
//   public final Json getJson()
//   public final HttpClient getClient()
//   private final String abs(String path)
//   private final Object authHeader(Continuation<? super String> $completion)
//   private final <T> Object getJson(String path, Map<String, String> params, Continuation<? super T> $completion)
class Api {

    // Settings & content
    
    suspend fun settings(): List<AppSetting> = getJson("/api/settings/")
    
    suspend fun news(): List<NewsPost> = getJson("/api/news/")
    
    /**
     * This path has no trailing slash, unlike the list paths above.
     */
    suspend fun newsPost(id: Int): NewsPost = getJson("/api/news/$id")
    
    /**
     * Posts with no body and decodes the reply as a NewsPost.
     */
    suspend fun likeNews(id: Int): NewsPost {
        val resp = client.post(abs("/api/news/$id/like")) {
            // The Authorization header is sent only when authHeader returns non-null; otherwise
            // the like request goes out without it.
            authHeader()?.let { header(HttpHeaders.Authorization, it) }
        }.bodyAsText()
        // A blank body yields Unit cast to the result type.
        @Suppress("CAST_NEVER_SUCCEEDS")
        return if (resp.isBlank()) Unit as NewsPost else json.decodeFromString(NewsPost.serializer(), resp)
    }

}
