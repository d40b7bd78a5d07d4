/*
 * Submits a comment, or a reply when parent is non-null, then resets the input and refreshes
 * comments and post.
 */
package com.fenneria.ui.screens.news

import androidx.compose.runtime.MutableState
import com.fenneria.AppViewModel
import com.fenneria.data.NewsComment
import com.fenneria.data.NewsPost

suspend fun postComment(
    model: AppViewModel,
    postId: Int,
    text: String,
    parent: Int?,
    commentText: MutableState<String>,
    replyingTo: MutableState<NewsComment?>,
    comments: MutableState<List<NewsComment>>,
    p: MutableState<NewsPost>,
) {
    runCatching {
        model.api.postNewsComment(postId, text, parent)
    }.onSuccess {
        commentText.value = ""
        replyingTo.value = null
        reloadComments(model, postId, comments)
        runCatching { model.api.newsPost(postId) }.onSuccess { updated -> p.value = updated }
    }
}
