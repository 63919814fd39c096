/*
 * Composes the search field's placeholder. It picks the subscriber-search wording when `isChannel`
 * is true and the contact-search wording otherwise. The text is wrapped in a composable lambda and
 * drawn at once.
 */
package com.wellalix.app.ui.group

private class SearchPlaceholderText(
    private val isChannel: Boolean,
) : (androidx.compose.runtime.Composer, Int) -> Unit {
    override fun invoke(composer: androidx.compose.runtime.Composer, changed: Int) {
        // Skip when the caller reports no changes and the composer permits skipping; otherwise
        // compose.
        if (changed and 11 == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) androidx.compose.runtime.traceEventStart(
                -1616008693,
                changed,
                -1,
                "com.wellalix.app.ui.group.CreateGroupScreen.<anonymous>.<anonymous>.<anonymous> (CreateGroupScreen.kt:323)"
            )
            val placeholder = if (isChannel) {
                "Поиск подписчиков"
            } else {
                "Поиск контактов"
            }
            val content: @androidx.compose.runtime.Composable () -> Unit = {
                androidx.compose.material3.Text(placeholder)
            }
            // The wrapped lambda is invoked immediately with changed bits 0, so it works out its
            // own change state.
            androidx.compose.runtime.internal.composableLambdaInstance(-1616008693, true, content)
                .invoke(composer, 0)
            if (androidx.compose.runtime.isTraceInProgress()) androidx.compose.runtime.traceEventEnd()
        }
    }
}
