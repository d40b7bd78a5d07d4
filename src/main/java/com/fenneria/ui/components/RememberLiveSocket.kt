/*
 * Ties a LiveSocket's connection to composition and reads its online, seats and connected flows
 * into one LiveSocketState; collectLiveState reads the socket that rememberLiveSocket returns.
 */
package com.fenneria.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.fenneria.data.LiveSocket
import com.fenneria.data.TokenStore

/** Create and connect a LiveSocket; disconnect when leaving composition. */
@Composable
fun rememberLiveSocket(kind: LiveSocket.Kind, tableId: Int, tokenStore: TokenStore): LiveSocket {
    // Keyed on kind and tableId only, so a new tokenStore alone keeps the old socket.
    val socket = remember(kind, tableId) { LiveSocket(kind, tableId, tokenStore) }
    // A new socket disposes the old effect first, disconnecting the old one before this one
    // connects.
    DisposableEffect(socket) {
        socket.connect()
        onDispose { socket.disconnect() }
    }
    return socket
}

@Composable
fun collectLiveState(socket: LiveSocket): LiveSocketState {
    val online by socket.online.collectAsState()
    val seats by socket.seats.collectAsState()
    val connected by socket.connected.collectAsState()
    return LiveSocketState(online, seats, connected)
}
