// Stands for the device's microphone behind android.media.MediaRecorder, which the JVM that
// Robolectric runs on lacks. Robolectric's own ShadowMediaRecorder keeps the recorder's settings and
// states; this shadow adds what the hardware does: while it records it hears a sound as loud as
// [MicrophoneStandIn.level] (0 is silence), reports it through getMaxAmplitude, and when stopped it
// writes what it heard into the output file as an MP4 container ("ftyp" M4A, then "mdat" with one
// level byte for each time the level was read). Tests name it in @Config(shadows = ...).
package com.wellalix.app.stubs.device

import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream

@Implements(MediaRecorder::class)
class MicrophoneStandIn : ShadowMediaRecorder() {
    private val heard = ByteArrayOutputStream()

    @Implementation
    override fun start() {
        super.start()
        heard.reset()
    }

    /** The loudest level since the last call, as the device reports it (0..32767). */
    @Implementation
    protected fun getMaxAmplitude(): Int {
        heard.write(level * 255 / 32767)
        return level
    }

    @Implementation
    override fun stop() {
        super.stop()
        val path = outputPath ?: return
        val samples = heard.toByteArray().takeIf { it.isNotEmpty() } ?: byteArrayOf((level * 255 / 32767).toByte())
        writeMp4(File(path), "M4A ", "isom", samples)
    }

    companion object {
        /** How loud the room is for the microphone (0..32767); 0 is a microphone that hears nothing. */
        @JvmStatic
        var level = 12_000
    }
}

/** Writes [media] to [file] as an MP4 container: an "ftyp" box of [brand] and [compatible] brands, then "mdat". */
internal fun writeMp4(file: File, brand: String, compatible: String, media: ByteArray) =
    DataOutputStream(FileOutputStream(file)).use { out ->
        out.writeInt(16 + compatible.length); out.writeBytes("ftyp"); out.writeBytes(brand); out.writeInt(0); out.writeBytes(compatible)
        out.writeInt(8 + media.size); out.writeBytes("mdat"); out.write(media)
    }
