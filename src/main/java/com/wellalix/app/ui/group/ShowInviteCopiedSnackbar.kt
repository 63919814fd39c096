/*
 * Shows a short snackbar confirming the invite link was copied, with no action; the call suspends
 * until it is dismissed.
 */
package com.wellalix.app.ui.group

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun ShowInviteCopiedSnackbar(snack: SnackbarHostState) {
    snack.showSnackbar(
        message = "Приглашительная ссылка скопирована",
        actionLabel = null,
        duration = SnackbarDuration.Short,
    )
}
