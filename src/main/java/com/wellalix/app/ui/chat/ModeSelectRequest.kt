/*
 * Sends the chosen option's id to the server as the new mode and returns true on success. Any
 * exception from the entry-point lookup or the call yields false.
 */
package com.wellalix.app.ui.chat

import android.content.Context

import com.wellalix.app.data.gif.GifRepository
import com.wellalix.app.data.model.QubiModeRequest

import dagger.hilt.android.EntryPointAccessors

/** Rejim tanlash so‘rovi: muvaffaqiyatli bo‘lsa true. */
internal class ModeSelectRequest(
    private val ctx: Context,
    private val opt: QubiModeOption,
) {
    suspend fun execute(): Boolean = runCatching {
        val api = EntryPointAccessors.fromApplication(
            ctx.applicationContext, GifRepository.ApiEntryPoint::class.java,
        ).qchatApi()
        api.qubiMode(QubiModeRequest(mode = opt.id))
    }.isSuccess
}
