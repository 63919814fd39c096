/*
 * Lazy-list item content that adds an empty 80 dp tall item.
 */
package com.wellalix.app.ui.clips

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Only the height is set, so the width stays zero; it adds vertical scroll length without drawing
 * anything.
 */
internal val stationListEndSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(80.dp)) }
