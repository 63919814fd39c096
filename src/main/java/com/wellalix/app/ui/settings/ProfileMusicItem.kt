/*
 * Renders the «Музыка» accordion, open while the shared openCosmeticAcc equals "music", with the
 * profile music bar for uid as its only content.
 */
package com.wellalix.app.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.wellalix.app.ui.components.ProfileMusicBar

// Аккордеон «Музыка»: проигрыватель трека профиля пользователя uid.
@Composable
internal fun LazyItemScope.ProfileMusicItem(
    openCosmeticAcc: MutableState<String>,
    uid: Long,
) {
    // Created once without remember keys, so the toggle stays tied to the first openCosmeticAcc
    // instance passed in.
    val toggle = remember { ProfileMusicToggle(openCosmeticAcc) }
    ProfileCosmeticAccordion(
        "Музыка", "трек в вашем профиле", openCosmeticAcc.value == "music",
        toggle,
        Icons.Filled.MusicNote,
        Brush.linearGradient(listOf(Color(0xFF34D399), Color(0xFF059669))),
    ) {
        // showPlaybackUi is true here, so the bar is shown with its playback controls, stretched
        // to the full width of the accordion.
        ProfileMusicBar(uid, showPlaybackUi = true, modifier = Modifier.fillMaxWidth())
    }
}
