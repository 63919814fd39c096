/*
 * Names the five shared-media tab categories in declaration order.
 */
package com.wellalix.app.ui.components

enum class SharedMediaTab { Photos, Videos, Files, Links, Voice }
