/*
 * Click handler that cleans up the typed username and, if any text remains, launches a coroutine
 * that adds that user to the gallery's deny list.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ProfileGalleryDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileGalleryDenyAction(
    private val scope: CoroutineScope,
    private val denyUsername: MutableState<String>,
    private val api: QchatApi,
    private val dto: ProfileGalleryDto,
    private val gallery: MutableState<ProfileGalleryDto?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Whitespace is trimmed before one leading @ is dropped, so " @abc " becomes "abc", while
        // "@@abc" keeps its second @.
        val raw = denyUsername.value.trim().removePrefix("@")
        // Blank input does nothing: no request is sent and the field keeps its text.
        if (raw.isBlank()) return
        scope.launch {
            profileGalleryDenyUserUpdate(api, raw, dto, gallery, denyUsername, error)
        }
    }
}
