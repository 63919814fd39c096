/*
 * Click handler that launches a coroutine to set the gallery's visibility to the given id, and
 * profileGalleryPrivacyUpdate writes the returned gallery into the shared state.
 */
package com.wellalix.app.ui.gallery

import androidx.compose.runtime.MutableState
import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.ProfileGalleryDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ProfileGalleryPrivacyAction(
    private val scope: CoroutineScope,
    private val api: QchatApi,
    private val id: String,
    private val gallery: MutableState<ProfileGalleryDto?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { profileGalleryPrivacyUpdate(api, id, gallery) }
    }
}
