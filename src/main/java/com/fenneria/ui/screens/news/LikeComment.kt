/*
 * Likes a comment and reloads the post's comment list.
 */
package com.fenneria.ui.screens.news

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import com.fenneria.data.NewsComment

suspend fun likeComment(
    model: AppViewModel,
    id: Int,
    postId: Int,
    comments: MutableState<List<NewsComment>>,
) {
    // Errors are swallowed; the reload runs regardless.
    runCatching { model.api.likeNewsComment(id) }
    reloadComments(model, postId, comments)
}
