/*
 * Defines a file-private dismiss callback that does nothing when invoked.
 */
package com.wellalix.app.ui.components

private val NoOpDismissAction: () -> Unit = {}
