/*
 * Maps a list position to the key of the item there.
 */
package com.fenneria.ui.screens.chat

class ItemKeyAt(
    internal val key: (Any?) -> Any?,
    internal val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
