package com.wellalix.app.crypto

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.wellalix.app.stubs.keystore.AndroidKeyStoreStandIn

/** End-to-end message crypto (job UT5): this device's key pair, encrypting for a peer, decrypting. */
@RunWith(RobolectricTestRunner::class)
class E2ECryptoTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun keyStore() = AndroidKeyStoreStandIn.install()

    @Test
    fun `UT5 encrypts for a peer and decrypts with the own key`() {
        val pub = E2ECrypto.ensureKeyPair(context)
        assertEquals(pub, E2ECrypto.ensureKeyPair(context))
        val short = E2ECrypto.encryptFor(pub, "привет")
        assertTrue(short.startsWith("QE2E0:"))
        assertEquals("привет", E2ECrypto.decrypt(context, short))
        // Long text, or a copy for oneself, goes into the hybrid envelope.
        val long = "x".repeat(500)
        val hybrid = E2ECrypto.encryptFor(pub, long, selfPublicKeyB64 = pub)
        assertTrue(hybrid.startsWith("QE2E2:"))
        assertEquals(long, E2ECrypto.decrypt(context, hybrid))
    }

    @Test
    fun decrypt_refuses_what_it_cannot_open() {
        // No key pair yet: nothing decrypts.
        E2ECrypto.clear(context)
        assertNull(E2ECrypto.decrypt(context, "QE2E0:abc"))
        val pub = E2ECrypto.ensureKeyPair(context)
        assertNull(E2ECrypto.decrypt(context, "QE2E2:only.two"))
        assertNull(E2ECrypto.decrypt(context, "not a cipher"))
        // A message for another key does not open with this one.
        E2ECrypto.clear(context)
        assertNotEquals(pub, E2ECrypto.ensureKeyPair(context))
        assertNull(E2ECrypto.decrypt(context, E2ECrypto.encryptFor(pub, "hi")))
    }
}
