package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.wellalix.app.ui.theme.brandAccent

internal object PublishSuccessDoneLabel {
    // Captures: <none>
    @Composable
    operator fun invoke(it: RowScope) {
        // Styled like RetryLabel's label, with brand accent and semibold weight. RowScope
        // is unused.
        Text("Готово", color = brandAccent, fontWeight = FontWeight.SemiBold)
    }
}
