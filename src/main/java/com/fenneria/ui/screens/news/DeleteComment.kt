/*
 * Deletes a comment, then refreshes the shared comment list and post state so the screen reflects
 * the change.
 */
package com.fenneria.ui.screens.news

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import com.fenneria.data.NewsComment
import com.fenneria.data.NewsPost

suspend fun deleteComment(
    model: AppViewModel,
    id: Int,
    postId: Int,
    comments: MutableState<List<NewsComment>>,
    p: MutableState<NewsPost>,
) {
    // Failure is ignored; refreshes still run.
    runCatching { model.api.deleteNewsComment(id) }
    reloadComments(model, postId, comments)
    runCatching {
        model.api.newsPost(postId)
    }.onSuccess { updated ->
        p.value = updated
    }
}
