package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.ClipItemDto
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Uses the clip id as the item key in the channel grid.
 */
private object ChannelIdSelector : Lambda<Any?>(1), Function1<ClipItemDto, Any?> {
    /**
     * Compose lazy grids reject duplicate keys, so clip ids must be unique.
     */
    override fun invoke(item: ClipItemDto): Any? = item.id
}
