/*
 * Fetches a GIF's raw bytes by passing its gifUrl to the repository.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.gif.GifItem
import com.wellalix.app.data.gif.GifRepository

internal suspend fun downloadGifBytes(gifRepo: GifRepository, gif: GifItem): ByteArray =
    gifRepo.downloadBytes(gif.gifUrl)
