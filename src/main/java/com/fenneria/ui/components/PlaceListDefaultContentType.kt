/*
 * Content-type function that maps every item to null, so all items share one type.
 */
package com.fenneria.ui.components

object PlaceListDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
