/*
 * Enumerates eight tabs; ordinals follow declaration order, so Gallery is 0.
 */
package com.wellalix.app.ui.components

enum class AttachTab { Gallery, Video, File, Music, Poll, Qpay, Stars, More }
