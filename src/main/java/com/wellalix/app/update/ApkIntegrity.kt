/*
 * Checks a downloaded APK before installation and reports the outcome as a Result. validate runs
 * the cheap checks first: existence, minimum length, expected length, the ZIP local header
 * signature and, when requireComplete is set, the end-of-central-directory record. Only after
 * those does it hash the whole file with sha256Hex. The hash is compared only if normalizeSha
 * accepts the expected value, so a missing or malformed hash still lets a structurally sound file
 * pass.
 */
package com.wellalix.app.update

import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * Проверка целостности скачанного APK перед установкой.
 *
 * Средства: сигнатура ZIP, структурная проверка ZIP (EOCD), ожидаемая длина,
 * **SHA-256 всего файла** как строгий контроль пакета.
 */
object ApkIntegrity {

    /**
     * fatalHeader is set for the missing, too-small and wrong-signature cases. shaMismatch is set
     * only when the computed and expected hashes differ, and actualSha256 is filled only when the
     * file was actually hashed.
     */
    data class Result(
        val ok: Boolean,
        val error: String? = null,
        val fatalHeader: Boolean = false,
        val shaMismatch: Boolean = false,
        val zipOk: Boolean = false,
        val sizeOk: Boolean = false,
        val actualSha256: String? = null,
        val actualSize: Long = 0,
    )

    private const val MIN_APK_BYTES = 102_400L

    /**
     * Returns a lowercase 64-character hex string or null. For example, 64 hex digits with
     * surrounding spaces and capitals are accepted in lowercase form, while 63 digits or a 'g'
     * give null, which makes validate skip the hash comparison.
     */
    fun normalizeSha(raw: String?): String? {
        val v = raw?.trim()?.lowercase().orEmpty()
        if (v.isEmpty()) return null
        if (v.length != 64 || v.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
        return v
    }

    fun validate(
        file: File,
        expectedSize: Long? = null,
        expectedSha256: String? = null,
        requireComplete: Boolean = true,
    ): Result {
        if (!file.exists()) {
            return Result(false, "Файл обновления не найден", fatalHeader = true)
        }
        val actual = file.length()
        if (actual < MIN_APK_BYTES) {
            return Result(false, "Файл обновления слишком маленький", fatalHeader = true, actualSize = actual)
        }
        // An expectedSize that is null, zero or negative disables the length check, so sizeOk is
        // true in those cases.
        val sizeOk = expectedSize == null || expectedSize <= 0L || actual == expectedSize
        if (expectedSize != null && expectedSize > 0L && !sizeOk) {
            return Result(
                false,
                "Размер не совпал ($actual / $expectedSize)",
                fatalHeader = actual < 4L,
                sizeOk = false,
                actualSize = actual,
            )
        }

        // The signature and EOCD checks share one read-only handle, which use closes even on the
        // early returns inside the block.
        RandomAccessFile(file, "r").use { raf ->
            val magic = ByteArray(4)
            raf.readFully(magic)
            if (!(magic[0] == 0x50.toByte() && magic[1] == 0x4B.toByte() &&
                    magic[2] == 0x03.toByte() && magic[3] == 0x04.toByte())
            ) {
                return Result(false, "Скачан не APK", fatalHeader = true, sizeOk = sizeOk, actualSize = actual)
            }
            if (requireComplete && !hasValidEocd(raf, actual)) {
                return Result(
                    false,
                    "APK обрезан (нет ZIP EOCD). Скачайте снова",
                    fatalHeader = false,
                    zipOk = false,
                    sizeOk = sizeOk,
                    actualSize = actual,
                )
            }
        }

        // Without a valid expected hash, the file is accepted once the structural checks pass.
        val wantSha = normalizeSha(expectedSha256)
            ?: return Result(
                ok = true,
                fatalHeader = false,
                zipOk = true,
                sizeOk = sizeOk,
                actualSize = actual,
            )

        // When requireComplete is false the EOCD was not checked, so the hash is skipped too and
        // the result is ok without actualSha256.
        if (!requireComplete) {
            return Result(
                ok = true,
                fatalHeader = false,
                zipOk = true,
                sizeOk = sizeOk,
                actualSize = actual,
            )
        }
        val got = sha256Hex(file)
        Log.i(
            "ApkIntegrity",
            "SHA check size=$actual expectedSize=$expectedSize got=$got want=$wantSha",
        )
        if (got != wantSha) {
            return Result(
                ok = false,
                error = "Контрольная сумма APK не совпала. " + "Скачайте снова",
                fatalHeader = false,
                shaMismatch = true,
                zipOk = true,
                sizeOk = sizeOk,
                actualSha256 = got,
                actualSize = actual,
            )
        }
        return Result(
            ok = true,
            fatalHeader = false,
            zipOk = true,
            sizeOk = sizeOk,
            actualSha256 = got,
            actualSize = actual,
        )
    }

    private fun hasValidEocd(raf: RandomAccessFile, len: Long): Boolean {
        // The EOCD record is 22 bytes plus a comment of at most 65535 bytes, so only that tail is
        // read. validate has already ensured len is at least MIN_APK_BYTES, so the buffer is
        // always 65557 bytes here.
        val tailMax = minOf(len, 22L + 65535L)
        val tail = ByteArray(tailMax.toInt())
        raf.seek(len - tail.size)
        raf.readFully(tail)
        // Scanning backward from the last position where a full 22-byte record fits finds the
        // record nearest the end first, and that first match alone decides the result.
        for (i in tail.size - 22 downTo 0) {
            if (tail[i] == 0x50.toByte() && tail[i + 1] == 0x4B.toByte() &&
                tail[i + 2] == 0x05.toByte() && tail[i + 3] == 0x06.toByte()
            ) {
                // Offsets 12 and 16 hold the central directory size and offset, and the directory
                // must end before the last 22 bytes. For example, offset 190000 plus size 9000
                // fits a 200000-byte file because 199000 <= 199978.
                val cdSize = u32(tail, i + 12)
                val cdOffset = u32(tail, i + 16)
                return cdOffset >= 0 && cdSize >= 0 && cdOffset + cdSize <= len - 22
            }
        }
        return false
    }

    /**
     * Reads four bytes little-endian as an unsigned value in a Long, so results lie in
     * 0..4294967295.
     */
    private fun u32(buf: ByteArray, off: Int): Long =
        (buf[off].toLong() and 0xff) or
            ((buf[off + 1].toLong() and 0xff) shl 8) or
            ((buf[off + 2].toLong() and 0xff) shl 16) or
            ((buf[off + 3].toLong() and 0xff) shl 24)

    /**
     * Streams the file in 64 KiB chunks and renders each digest byte as two lowercase hex digits.
     * This gives 64 characters in the same form normalizeSha produces, so the two compare
     * directly.
     */
    fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        BufferedInputStream(FileInputStream(file), 65536).use { input ->
            val buf = ByteArray(65536)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
