package com.wellalix.app.ui.main

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.wellalix.app.ui.calls.CallsScreen

// Calls tab content shown inside the swipe-back container.
internal val callsScreenContent: @Composable BoxScope.() -> Unit = {
    CallsScreen(
        bottomBarAware = true
    )
}
