/*
 * Composes a semibold title in the default color reporting that clip preparation failed; it takes
 * no parameters.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ToStatusPrepareErrorTitle {
    // Captures: <none>
    @Composable
    operator fun invoke() {
        Text("Не удалось подготовить клип", fontWeight = FontWeight.SemiBold)
    }
}
