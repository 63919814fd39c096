/*
 * Editing modes that the text actions switch between; None means none is active.
 */
package com.wellalix.app.ui.components

internal enum class PhotoTool { None, Crop, Draw, Text }
