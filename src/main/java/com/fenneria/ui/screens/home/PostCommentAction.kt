/*
 * Posts a comment, then on success clears the input field and reloads the product's comment list.
 */
package com.fenneria.ui.screens.home

import androidx.compose.runtime.MutableState

import com.fenneria.AppViewModel
import com.fenneria.data.CommentOut
import com.fenneria.data.Product

internal suspend fun postCommentAction(
    vm: AppViewModel,
    p: Product,
    t: String,
    commentText: MutableState<String>,
    comments: MutableState<List<CommentOut>>
) {

    runCatching { vm.api.postComment(p.id, t) }
        .onSuccess {
            commentText.value = ""
            // This reload runs in onSuccess, outside runCatching, so its failure propagates to the
            // caller.
            comments.value = vm.api.comments(p.id)
        }
}
