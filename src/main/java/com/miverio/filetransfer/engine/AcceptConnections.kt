/*
 * Accepts TLS clients on a server socket in a loop and hands each one to the engine in its own
 * child coroutine; it stops when the scope is cancelled or the socket closes.
 */
package com.miverio.filetransfer.engine

import java.net.ServerSocket
import javax.net.ssl.SSLSocket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal fun CoroutineScope.acceptConnections(
    srv   : ServerSocket,
    engine: FileTransferEngine
) {
    while (isActive && !srv.isClosed) {
        try {
            val client = srv.accept() as SSLSocket
            // Each client runs on its own coroutine, so a slow transfer does not hold up the next
            // accept.
            launch { engine.handleIncomingClient(client) }
        } catch (e: Exception) { if (srv.isClosed) break }
    }
}
