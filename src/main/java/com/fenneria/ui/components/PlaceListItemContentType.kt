/*
 * Adapts an item-based contentType function to an index, calling it with items[index], so an
 * out-of-range index throws.
 */
package com.fenneria.ui.components

class PlaceListItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
