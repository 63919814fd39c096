/*
 * Ten face values; declaration order fixes each value's ordinal.
 */
package com.wellalix.app.ui.chat

enum class QubiFace { Smile, Cool, Love, Sleepy, Wow, Wink, Sad, Think, Tongue, Kiss }
