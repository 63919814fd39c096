/*
 * Collects a token flow: a non-null value is passed to ensureConnected as the token, and null
 * disconnects the socket.
 */
package com.wellalix.app.ui.auth

import kotlinx.coroutines.flow.FlowCollector

/** Коннект/дисконнект сокета по смене токена. */
internal class WsConnectCollector(
    private val viewModel: AuthViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            viewModel.wsClient.ensureConnected(value)
        } else {
            viewModel.wsClient.disconnect()
        }
    }
}
