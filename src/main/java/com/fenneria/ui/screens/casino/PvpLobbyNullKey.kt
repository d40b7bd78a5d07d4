/*
 * A key function that returns null for every argument.
 */
package com.fenneria.ui.screens.casino

private object PvpLobbyNullKey : (Any) -> Any? {
    override fun invoke(it: Any): Nothing? = null
}
