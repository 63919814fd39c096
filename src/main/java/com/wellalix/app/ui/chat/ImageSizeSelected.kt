/*
 * Handles a chosen image size by storing its id in Compose state and under the "imageSize"
 * preference key, closing both the photo size and mode panels, then sending the id to the server
 * in the background. The state changes happen at once on the calling thread. The network call runs
 * later on the IO dispatcher inside modeScope, so its outcome leaves the state unchanged.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.gif.GifRepository
import com.wellalix.app.data.model.QubiModeRequest
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ImageSizeSelected(
    private val prefs: android.content.SharedPreferences,
    private val modeScope: kotlinx.coroutines.CoroutineScope,
    private val imageSizeIdState: androidx.compose.runtime.MutableState<String>,
    private val photoSizeOpenState: androidx.compose.runtime.MutableState<Boolean>,
    private val modeOpenState: androidx.compose.runtime.MutableState<Boolean>,
    private val ctx: android.content.Context,
) : (QubiImageSizeOption) -> Unit {
    override fun invoke(size: QubiImageSizeOption) {
        imageSizeIdState.value = size.id
        // apply writes the preference asynchronously, so this call does not block the UI thread.
        prefs.edit().putString("imageSize", size.id).apply()
        photoSizeOpenState.value = false
        modeOpenState.value = false
        modeScope.launch {
            withContext(Dispatchers.IO) {
                // The result is ignored; failures are swallowed.
                runCatching {
                    // The API comes from the Hilt entry point on each call and inside runCatching,
                    // so a failed lookup is caught as well.
                    val api = EntryPointAccessors.fromApplication(
                        ctx.applicationContext,
                        GifRepository.ApiEntryPoint::class.java,
                    ).qchatApi()
                    api.qubiMode(QubiModeRequest(imageSize = size.id))
                }
            }
        }
    }
}
