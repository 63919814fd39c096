/*
 * Skip-next icon slot tinted with brandAccent, with "Следующий" as its accessibility description.
 */
package com.wellalix.app.ui.clips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.wellalix.app.ui.theme.brandAccent

/**
 * The explicit tint replaces Icon's default LocalContentColor.
 */
internal val nextTrackIcon: @Composable (() -> Unit) = { Icon(Icons.Filled.SkipNext, "Следующий", tint = brandAccent) }
