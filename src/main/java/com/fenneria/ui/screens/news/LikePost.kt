/*
 * Likes a post and stores the post the API returns into p.
 */
package com.fenneria.ui.screens.news

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import com.fenneria.data.NewsPost

suspend fun likePost(
    model: AppViewModel,
    post: NewsPost,
    p: MutableState<NewsPost>,
) {
    // On failure p is left unchanged.
    runCatching {
        model.api.likeNews(post.id)
    }.onSuccess { updated ->
        p.value = updated
    }
}
