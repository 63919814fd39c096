/*
 * A single shared function that returns null for every argument, including null.
 */
package com.wellalix.app.ui.chat

import kotlin.jvm.internal.Lambda

private object WallpaperItemNoKey : Lambda<Void?>(1), Function1<Any?, Void?> {

    override fun invoke(item: Any?): Void? = null

}
