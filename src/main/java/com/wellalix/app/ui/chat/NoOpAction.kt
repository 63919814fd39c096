/*
 * A shared callback that takes no arguments and does nothing.
 */
package com.wellalix.app.ui.chat

internal typealias NoOpAction = () -> Unit

internal val noOpAction: NoOpAction = {}
