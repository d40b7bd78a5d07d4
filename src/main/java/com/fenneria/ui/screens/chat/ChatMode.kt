/*
 * Defines the chat modes, each carrying the label shown for it.
 */
package com.fenneria.ui.screens.chat

enum class ChatMode(val label: String) {
    General("Общий"),
    Giveaway("Подгоны"),
    Support("Поддержка"),
}
