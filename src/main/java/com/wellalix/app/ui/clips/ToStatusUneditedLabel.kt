/*
 * Unstyled row text for the choice without editing; invoking the object composes it and ignores
 * its RowScope argument.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ToStatusUneditedLabel {
    // Captures: <none>
    @Composable
    operator fun invoke(it: RowScope) {
        Text("Без редактирования")
    }
}
