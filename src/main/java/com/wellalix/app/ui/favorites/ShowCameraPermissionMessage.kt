/*
 * Suspends until the fixed camera-permission snackbar is dismissed or times out.
 */
package com.wellalix.app.ui.favorites

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCameraPermissionMessage(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Нужен доступ к камере")
}
