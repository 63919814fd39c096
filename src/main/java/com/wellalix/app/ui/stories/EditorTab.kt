package com.wellalix.app.ui.stories

/**
 * File-private, so only code in this file can use these tabs.
 */
private enum class EditorTab { TRIM, CROP, TEXT, MUSIC }
