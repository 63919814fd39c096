// Stands for the device's soft keyboard. Under Robolectric no keyboard opens and a window's visible
// frame never shrinks, so the chat's composer (ComposerInsets, which measures the keyboard as the
// part of the window below the visible frame) can't be lifted. ShadowView gives every view the
// display's size as its visible display frame; this shadow of Display takes
// [KeyboardStandIn.heightPx] off the bottom of that size, as an open keyboard does. Tests name it in
// @Config(shadows = ...) and lay the window out again after a change.
package com.wellalix.app.stubs.device

import android.graphics.Rect
import android.view.Display
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(Display::class)
class KeyboardStandIn : ShadowDisplay() {
    @RealObject
    private lateinit var real: Display

    @Implementation
    protected fun getRectSize(outSize: Rect) {
        reflector(DisplayDirect::class.java, real).getRectSize(outSize)
        outSize.bottom -= heightPx
    }

    @ForType(Display::class)
    interface DisplayDirect {
        @Direct
        fun getRectSize(outSize: Rect)
    }

    companion object {
        /** The open keyboard's height in pixels; 0 when it is closed. */
        @JvmStatic
        var heightPx = 0
    }
}
