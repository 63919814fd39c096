/*
 * Extends EditText so that one backspace from the system keyboard deletes a whole `[ce:pack:name]`
 * token. onCreateInputConnection wraps the default connection. Each of its three delete paths
 * first tries deleteCeTokenAroundCursor and falls back to the default only when nothing was
 * removed. It also forces the keyboard's action button to Send.
 */
package com.wellalix.app.ui.components

import android.content.Context
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText

/**
 * [EditText], который позволяет системному IME удалять целые токены `[ce:pack:name]`
 * одним нажатием бэкспейса.
 */
class CeEditText(context: Context) : EditText(context) {
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val base = super.onCreateInputConnection(outAttrs) ?: return null
        // Кнопка «Отправить» на клавиатуре — всегда, а не Enter (Enter = перенос).
        outAttrs.imeOptions = (outAttrs.imeOptions and 0xFF.inv()) or EditorInfo.IME_ACTION_SEND
        return object : InputConnectionWrapper(base, true) {
            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                // Only backward deletes, with nothing after the cursor and something before it,
                // are intercepted.
                if (afterLength == 0 && beforeLength > 0 && deleteCeTokenAroundCursor(this@CeEditText)) return true
                return super.deleteSurroundingText(beforeLength, afterLength)
            }
            override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean {
                if (afterLength == 0 && beforeLength > 0 && deleteCeTokenAroundCursor(this@CeEditText)) return true
                return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
            }
            override fun sendKeyEvent(event: KeyEvent): Boolean {
                // Only a DEL key-down is intercepted; the key-up passes through.
                if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DEL &&
                    deleteCeTokenAroundCursor(this@CeEditText)
                ) return true
                return super.sendKeyEvent(event)
            }
        }
    }
}
