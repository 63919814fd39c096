package com.wellalix.app.ui.clips

import androidx.compose.runtime.MutableState

/** يحفظ معرف أول كليب مرتبط للتمرير إليه لاحقاً */
class ClipPlayerLayerPendingScrollSetter(
    private val pendingRelatedScrollId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(firstId: String) {
                    // Overwrites any earlier pending id, so only the latest request remains.
                    pendingRelatedScrollId.value = firstId
    }

}
