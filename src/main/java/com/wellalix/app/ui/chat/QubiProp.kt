/*
 * These are the props a pose can hold. None means no prop is shown.
 */
package com.wellalix.app.ui.chat

enum class QubiProp {
    None, Heart, Coffee, Phone, Thumbs, Rocket, Fire, Star, Peace, Zzz, Sparks, Bubbles,
}
