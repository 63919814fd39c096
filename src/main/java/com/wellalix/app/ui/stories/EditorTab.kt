package com.wellalix.app.ui.stories

/**
 * The video editor's tabs.
 */
internal enum class EditorTab { TRIM, CROP, TEXT, MUSIC }
