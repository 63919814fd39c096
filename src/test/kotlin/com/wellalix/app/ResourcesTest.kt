package com.wellalix.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first commit's R ids resolve through the resource table that aapt builds from src/main/res. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun hand_kept_ids_resolve_to_the_shipped_resources() {
        assertEquals(2131820585, R.string.app_name)
        assertEquals("Qchat", ctx.getString(R.string.app_name))
        assertEquals("Theme.Qchat", ctx.resources.getResourceEntryName(R.style.Theme_Qchat))
        assertNotNull(ctx.getDrawable(R.drawable.logo_qchat))
        assertNotNull(ctx.resources.getFont(R.font.syne_bold))
        // CallRingtones opens ringtones as file descriptors, which needs them stored uncompressed
        ctx.resources.openRawResourceFd(R.raw.qubi_ring_soft).use { assertTrue(it.length > 0) }
    }
}
