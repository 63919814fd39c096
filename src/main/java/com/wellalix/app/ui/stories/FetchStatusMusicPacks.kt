/*
 * Gets the status music pack by calling the API's statusMusicPack directly.
 */
package com.wellalix.app.ui.stories

import com.wellalix.app.data.api.QchatApi
import com.wellalix.app.data.model.StatusMusicPackDto

internal suspend fun fetchStatusMusicPacks(api: QchatApi): StatusMusicPackDto = api.statusMusicPack()
