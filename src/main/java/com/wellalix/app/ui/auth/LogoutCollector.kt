/*
 * Every emitted value, null or not, logs out through the repository, then disconnects the socket.
 */
package com.wellalix.app.ui.auth

import kotlinx.coroutines.flow.FlowCollector

internal class LogoutCollector(private val viewModel: AuthViewModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        viewModel.authRepo.logout()
        viewModel.wsClient.disconnect()
    }
}
