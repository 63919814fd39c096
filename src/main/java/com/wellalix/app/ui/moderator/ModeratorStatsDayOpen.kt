/*
 * Bundles a day value with the API client, coroutine scope, four MutableState holders and a toast
 * callback into a no-argument action.
 */
package com.wellalix.app.ui.moderator

import androidx.compose.runtime.MutableState

import com.wellalix.app.data.api.QchatApi

import kotlinx.coroutines.CoroutineScope

internal class ModeratorStatsDayOpen(
    private val day: String,
    private val api: QchatApi,
    private val scope: CoroutineScope,
    private val detailTitle: MutableState<String>,
    private val detailEmpty: MutableState<String>,
    private val detailLoading: MutableState<Boolean>,
    private val detailUsers: MutableState<List<ModDetailUser>>,
    private val toast: (String) -> Unit
) : Function0<Unit> {
    /**
     * Forwards every captured value to openDay unchanged, with day passed last.
     */
    override operator fun invoke() {
        openDay(
            api,
            scope,
            detailTitle,
            detailEmpty,
            detailLoading,
            detailUsers,
            toast,
            day
        )
    }
}
