/*
 * Provides per-device end-to-end encryption for chat text and binary payloads. An RSA key pair is
 * generated once and kept as Base64 strings in encrypted shared preferences. Messages are sealed
 * either directly with RSA or in a hybrid envelope, where a random AES-GCM key and nonce are
 * RSA-wrapped. ensureKeyPair must run before decrypt or decryptBytes, because both return null
 * while no private key is stored. Every failure during decryption becomes null rather than an
 * exception.
 */
package com.wellalix.app.crypto

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object E2ECrypto {

    /**
     * Preference file shared by every method here; clear wipes both entries in it.
     */
    private const val PREFS = "qchat_e2e"

    private const val KEY_PUB = "public_key"
    private const val KEY_PRIV = "private_key"

    // Direct RSA (short payloads)
    private const val PREFIX_RSA = "QE2E0:"

    // Hybrid envelope (RSA-encrypted AES key + AES-GCM payload)
    private const val PREFIX_HYBRID = "QE2E2:"

    // 2048-bit RSA with PKCS1 padding fits at most 245 bytes; this limit stays below that.
    private const val RSA_PLAIN_LIMIT = 190

    /**
     * Builds the encrypted preferences on each call; values use AES-GCM and key names use
     * deterministic AES-SIV, so lookups by name still work.
     */
    private fun prefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Ensure RSA keypair exists for this device and return the public key.
     * Private key stays in EncryptedSharedPreferences.
     */
    fun ensureKeyPair(context: Context): String {
        val p = prefs(context)
        val existing = p.getString(KEY_PUB, null)
        // A blank stored public key counts as missing, so a new pair overwrites both entries.
        if (!existing.isNullOrBlank()) return existing

        val kpg = KeyPairGenerator.getInstance("RSA")
        kpg.initialize(2048)
        val kp = kpg.generateKeyPair()
        // Public keys encode as X.509 and private keys as PKCS#8, the formats decodePublic and
        // decodePrivate expect.
        val pub = Base64.encodeToString(kp.public.encoded, Base64.NO_WRAP)
        val priv = Base64.encodeToString(kp.private.encoded, Base64.NO_WRAP)
        // Both keys go in one edit so they are written together.
        p.edit()
            .putString(KEY_PUB, pub)
            .putString(KEY_PRIV, priv)
            .apply()
        return pub
    }

    /**
     * Returns null until ensureKeyPair has stored a key; it never generates one.
     */
    fun publicKey(context: Context): String? = prefs(context).getString(KEY_PUB, null)

    fun clear(context: Context) {
        // Errors from opening the preferences are swallowed. Afterwards, messages sealed to the
        // old public key cannot be decrypted here.
        runCatching { prefs(context).edit().clear().apply() }
    }

    /**
     * Encrypt a message using the recipient's public key.
     *
     * If [selfPublicKeyB64] is provided, the envelope includes a key-entry for our own key
     * as well, so the local private key can also decrypt it.
     */
    fun encryptFor(peerPublicKeyB64: String, plain: String, selfPublicKeyB64: String? = null): String {
        val plainBytes = plain.toByteArray(Charset.forName("UTF-8"))

        // Direct RSA can be opened by one key only, so any self key forces the hybrid form. A
        // 100-byte message gives "QE2E0:" plus one RSA block in Base64; 191 bytes switch to
        // hybrid.
        if (selfPublicKeyB64.isNullOrBlank() && plainBytes.size <= RSA_PLAIN_LIMIT) {
            val enc = rsaEncrypt(peerPublicKeyB64, plainBytes)
            return PREFIX_RSA + enc
        }

        // A fresh key and a 12-byte nonce are made per message; the nonce travels only inside the
        // wrapped blob.
        val aesKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(aesKey, "AES"),
            GCMParameterSpec(128, nonce)
        )
        // The output is the ciphertext followed by the 16-byte (128-bit) tag.
        val ctWithTag = cipher.doFinal(plainBytes)

        // The 44-byte blob (32 key plus 12 nonce) is under RSA_PLAIN_LIMIT, so one RSA block wraps
        // it.
        val keyBlob = aesKey + nonce
        val wrappedRecipient = rsaEncrypt(peerPublicKeyB64, keyBlob)
        val wrappedSelf = if (!selfPublicKeyB64.isNullOrBlank()) {
            rsaEncrypt(selfPublicKeyB64, keyBlob)
        } else {
            // Repeating the recipient entry keeps the envelope at three dot-separated parts.
            wrappedRecipient
        }

        val ctB64 = Base64.encodeToString(ctWithTag, Base64.NO_WRAP)
        // NO_WRAP Base64 never emits '.', so the dots split the parts unambiguously.
        return PREFIX_HYBRID + wrappedRecipient + "." + wrappedSelf + "." + ctB64
    }

    /** Decrypt a message using the local private key. */
    fun decrypt(context: Context, cipherText: String): String? {
        val p = prefs(context)
        // There is no private key before ensureKeyPair runs or after clear.
        val priv = p.getString(KEY_PRIV, null) ?: return null

        return try {
            when {
                cipherText.startsWith(PREFIX_HYBRID) -> {
                    val body = cipherText.removePrefix(PREFIX_HYBRID)
                    val parts = body.split('.', limit = 3)
                    if (parts.size != 3) return null

                    // rsaDecrypt returns null on failure, so the recipient entry is tried first
                    // and the self entry second.
                    val keyBlob = rsaDecrypt(priv, parts[0]) ?: rsaDecrypt(priv, parts[1]) ?: return null
                    // Guards the fixed 32-plus-12 split below.
                    if (keyBlob.size < 44) return null
                    val aesKey = keyBlob.copyOfRange(0, 32)
                    val nonce = keyBlob.copyOfRange(32, 44)
                    val ctWithTag = Base64.decode(parts[2], Base64.NO_WRAP)

                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(
                        Cipher.DECRYPT_MODE,
                        SecretKeySpec(aesKey, "AES"),
                        GCMParameterSpec(128, nonce)
                    )
                    // doFinal checks the GCM tag and throws on a wrong key or altered data; the
                    // catch turns that into null.
                    val pt = cipher.doFinal(ctWithTag)
                    String(pt, Charset.forName("UTF-8"))
                }
                cipherText.startsWith(PREFIX_RSA) -> {
                    val body = cipherText.removePrefix(PREFIX_RSA)
                    val pt = rsaDecrypt(priv, body) ?: return null
                    String(pt, Charset.forName("UTF-8"))
                }
                else -> {
                    // Text with neither prefix is treated as a bare Base64 RSA ciphertext.
                    val pt = rsaDecrypt(priv, cipherText) ?: return null
                    String(pt, Charset.forName("UTF-8"))
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Encrypt binary payload using the same hybrid envelope format.
     * Format = UTF8("QE2E2:wrapped1.wrapped2.") + GCM(ciphertext+tag)
     */
    fun encryptBytes(
        peerPublicKeyB64: String,
        plain: ByteArray,
        selfPublicKeyB64: String? = null
    ): ByteArray {
        // The steps match encryptFor's hybrid branch, but the ciphertext is appended as raw bytes
        // instead of Base64.
        val aesKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, nonce))
        val ctWithTag = cipher.doFinal(plain)

        val keyBlob = aesKey + nonce
        val wrappedRecipient = rsaEncrypt(peerPublicKeyB64, keyBlob)
        val wrappedSelf = if (!selfPublicKeyB64.isNullOrBlank()) {
            rsaEncrypt(selfPublicKeyB64, keyBlob)
        } else {
            wrappedRecipient
        }

        val envelope = PREFIX_HYBRID + wrappedRecipient + "." + wrappedSelf + "."
        // The header holds only the prefix, Base64 and dots, so its UTF-8 byte count equals its
        // character count.
        return envelope.toByteArray(Charset.forName("UTF-8")) + ctWithTag
    }

    fun decryptBytes(context: Context, blob: ByteArray): ByteArray? {
        val p = prefs(context)
        val priv = p.getString(KEY_PRIV, null) ?: return null

        return try {
            // ISO-8859-1 maps each byte to one char, so header indexes equal byte offsets. The
            // binary tail may hold '.', but the first two dots always lie in the header.
            val asString = blob.toString(Charsets.ISO_8859_1)
            if (!asString.startsWith(PREFIX_HYBRID)) return null
            val firstDot = asString.indexOf('.')
            val secondDot = asString.indexOf('.', startIndex = firstDot + 1)
            if (firstDot < 0 || secondDot < 0) return null

            val w1 = asString.substring(PREFIX_HYBRID.length, firstDot)
            val w2 = asString.substring(firstDot + 1, secondDot)
            // Locates where the ciphertext starts: two 344-character wrapped keys (256-byte RSA
            // blocks) give 6 + 344 + 1 + 344 + 1 = 696 bytes.
            val headerLen = (PREFIX_HYBRID + w1 + "." + w2 + ".").toByteArray(Charset.forName("UTF-8")).size

            val keyBlob = rsaDecrypt(priv, w1) ?: rsaDecrypt(priv, w2) ?: return null
            if (keyBlob.size < 44) return null
            val aesKey = keyBlob.copyOfRange(0, 32)
            val nonce = keyBlob.copyOfRange(32, 44)
            // An empty or short tail makes doFinal throw, which yields null.
            val ctWithTag = blob.copyOfRange(headerLen, blob.size)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, nonce))
            cipher.doFinal(ctWithTag)
        } catch (_: Exception) {
            null
        }
    }

    fun looksEncryptedBlob(blob: ByteArray): Boolean {
        // Blobs under 8 bytes are rejected; otherwise only the six-byte hybrid prefix is compared,
        // so direct RSA text never matches.
        if (blob.size < 8) return false
        val prefix = blob.copyOfRange(0, 6).toString(Charsets.US_ASCII)
        return prefix == PREFIX_HYBRID
    }

    // --- Crypto helpers ---

    private fun rsaEncrypt(publicKeyB64: String, data: ByteArray): String {
        // Unlike rsaDecrypt, errors from a malformed key or oversized data propagate to the
        // caller.
        val pub = decodePublic(publicKeyB64)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, pub)
        val ct = cipher.doFinal(data)
        return Base64.encodeToString(ct, Base64.NO_WRAP)
    }

    private fun rsaDecrypt(privateKeyB64: String, dataB64: String): ByteArray? {
        // Any failure, such as bad Base64, a wrong key or a padding error, gives null, which lets
        // callers chain alternatives with ?:.
        return try {
            val priv = decodePrivate(privateKeyB64)
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, priv)
            val ct = Base64.decode(dataB64, Base64.NO_WRAP)
            cipher.doFinal(ct)
        } catch (_: Exception) {
            null
        }
    }

    private fun decodePublic(b64: String): PublicKey {
        val raw = Base64.decode(b64, Base64.NO_WRAP)
        val kf = KeyFactory.getInstance("RSA")
        return kf.generatePublic(X509EncodedKeySpec(raw))
    }

    private fun decodePrivate(b64: String): PrivateKey {
        // The stored key is decoded again on every call.
        val raw = Base64.decode(b64, Base64.NO_WRAP)
        val kf = KeyFactory.getInstance("RSA")
        return kf.generatePrivate(PKCS8EncodedKeySpec(raw))
    }
}
