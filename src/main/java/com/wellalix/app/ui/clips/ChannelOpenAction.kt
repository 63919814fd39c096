/*
 * Binds one clip item to an open callback, so invoking it later with no arguments hands that clip
 * on.
 */
package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.ClipItemDto
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

private class ChannelOpenAction(
    private val onOpen: (ClipItemDto) -> Unit,
    private val ch: ClipItemDto,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() = open()
    fun open() = onOpen(ch)
}
