/*
 * Click callback bound to a single id, which it passes to onClick when invoked.
 */
package com.fenneria.ui.components

internal class PlaceListItemClick(
    private val onClick: (Int) -> Unit,
    private val id: Int,
) : Function0<Unit> {
    override fun invoke() {
        onClick(id)
    }
}
