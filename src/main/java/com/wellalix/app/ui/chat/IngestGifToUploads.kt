/*
 * Hands a GIF's URL to the repository's ingestToUploads and returns its nullable result.
 */
package com.wellalix.app.ui.chat

import com.wellalix.app.data.gif.GifItem
import com.wellalix.app.data.gif.GifRepository

internal suspend fun ingestGifToUploads(gifRepo: GifRepository, gif: GifItem): String? =
    gifRepo.ingestToUploads(gif.gifUrl)
