package com.wellalix.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Флаг: подсказка синхронизации контактов уже была пройдена (по умолчанию — нет). */
class PhoneSyncPromptDoneFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key means the prompt is not done, so an empty store emits false.
        collector.emit(value[AppPreferences.PHONE_SYNC_PROMPT_DONE] ?: false)
    }
}
