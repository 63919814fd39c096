package com.wellalix.app.ui.group

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ImageSaveSnackbarSender(
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState
) : (String) -> Unit {
    override fun invoke(msg: String) {
        // Each call starts its own coroutine; rapid calls display messages one after another.
        scope.launch { snack.showSnackbar(msg) }
    }
}
