/*
 * Prefetches each catalog gift's animation image through giftLoader with memory and disk caching
 * on, so later displays can be served from cache. Fetches run one at a time in list order, and the
 * pass restarts whenever items changes.
 */
package com.wellalix.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.wellalix.app.data.model.GiftCatalogItemDto
import kotlin.coroutines.cancellation.CancellationException

@Composable
internal fun GiftAnimationPreloader(items: List<GiftCatalogItemDto>, giftLoader: ImageLoader) {
    val context = LocalContext.current
    LaunchedEffect(items) {
        for (dto in items) {
            // Without animUrl, a path is built from the gift key; a URL that resolves to null is
            // skipped.
            val abs = GiftMessageParser.absoluteAnimUrl(dto.animUrl ?: "/app/assets/gifts/${dto.key}.png?v=9") ?: continue
            try {
                val req = ImageRequest.Builder(context).data(abs)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .build()
                giftLoader.execute(req)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a restarted or disposed effect stops; any other
                // failure only skips that gift.
                throw e
            } catch (_: Throwable) {
                // skip
            }
        }
    }
}
