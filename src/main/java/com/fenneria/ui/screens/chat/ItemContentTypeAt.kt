/*
 * Maps a list position to the content type of the item there.
 */
package com.fenneria.ui.screens.chat

class ItemContentTypeAt(
    internal val contentType: (Any?) -> Any?,
    internal val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
