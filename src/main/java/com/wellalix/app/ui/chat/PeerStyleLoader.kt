/*
 * Merges profile styles into the peer through the auth repository and copies its name colour,
 * avatar frame and name plate into the view model's peer flows.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.model.UserDto

/**
 * Loads the peer's profile styles.
 */
internal class PeerStyleLoader(
    private val viewModel: ChatViewModel,
    private val peer: UserDto
) {
    suspend fun loadStyles() {
        // An empty result keeps the styles already shown.
        val styled = viewModel.authRepo.mergeProfileStyles(listOf(peer)).firstOrNull() ?: return
        viewModel._peerNameColor.value = styled.nameColor
        viewModel._peerAvatarFrame.value = styled.avatarFrame
        viewModel._peerNamePlate.value = styled.namePlate
    }
}
