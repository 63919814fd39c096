/*
 * A shared no-op callback for callers that need a callback but do nothing.
 */
package com.wellalix.app.ui.chat

internal val giftCelebrationEmptyAction: () -> Unit = {}
