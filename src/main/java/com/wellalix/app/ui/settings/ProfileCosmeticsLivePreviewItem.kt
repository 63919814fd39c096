/*
 * Adds a single lazy-list item showing a live preview of the profile card built from the current
 * values of the edited cosmetics states. Each state is read inside the item, so any edit
 * recomposes the preview.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal fun profileCosmeticsLivePreviewItem(
    displayName: MutableState<String>,
    avatarUrl: MutableState<String>,
    nameColor: MutableState<String>,
    avatarFrame: MutableState<String>,
    namePlate: MutableState<String>,
    profileLayout: MutableState<String>,
    profileCoverUrl: MutableState<String?>,
    showProfilePreview: MutableState<Boolean>
): LazyListScope.() -> Unit = {
    item {
        // The remembered open handler keeps one instance across recompositions and only ever sets
        // showProfilePreview to true; closing is left to whatever reads that flag.
        ProfileCosmeticsLivePreviewHero(
            displayName = displayName.value,
            avatarUrl = avatarUrl.value,
            nameColor = nameColor.value,
            avatarFrame = avatarFrame.value,
            namePlate = namePlate.value,
            profileLayout = profileLayout.value,
            coverUrl = profileCoverUrl.value,
            onOpenPreview = remember { { showProfilePreview.value = true } },
        )
    }
}
