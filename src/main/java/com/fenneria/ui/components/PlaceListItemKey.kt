/*
 * Adapts an item-based key function to an index, returning key(items[index]) for the item at that
 * position.
 */
package com.fenneria.ui.components

class PlaceListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
