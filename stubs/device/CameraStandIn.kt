// Stands for the device's cameras and encoders behind CameraX, which the JVM that Robolectric runs on
// lacks. CameraX runs as it is: [install] gives Robolectric's CameraManager a back and a front camera
// and its MediaCodecList an H.264 and an AAC encoder, so CameraX opens a camera and binds the preview
// and the video capture as on a phone. What no shadow does is carry picture and sound into the
// encoders: this shadow of CameraX's Recorder does that part. A recording reports Start; when stopped
// it writes what the camera saw ([scene], one frame each 1/30 s) into the FileOutputOptions' file as
// an MP4 container ("ftyp", then "mdat" with the frames) and reports Finalize. Tests name it in
// @Config(shadows = ..., instrumentedPackages = ["androidx.camera.video"]).
package com.wellalix.app.stubs.device

import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import android.util.Size
import androidx.camera.video.AudioStats
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoRecordEvent
import androidx.core.util.Consumer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.io.File
import java.util.concurrent.Executor

@Implements(Recorder::class)
class CameraStandIn {
    private var pending: PendingRecording? = null
    private var startedAt = 0L

    /** Starts a recording: from now the camera's frames go into it. */
    @Implementation
    protected fun start(pending: PendingRecording): Recording {
        this.pending = pending
        startedAt = SystemClock.elapsedRealtime()
        val recording: Recording = ReflectionHelpers.callStaticMethod(
            Recording::class.java, "from", from(PendingRecording::class.java, pending), from(Long::class.javaPrimitiveType, ++ids),
        )
        report(pending) { options, stats ->
            ReflectionHelpers.callStaticMethod(VideoRecordEvent::class.java, "start", from(OutputOptions::class.java, options), from(RecordingStats::class.java, stats))
        }
        return recording
    }

    /** Stops the recording: its frames are written to the output file, then Finalize is reported. */
    @Implementation
    protected fun stop(recording: Recording, error: Int, cause: Throwable?) {
        val pending = pending ?: return
        this.pending = null
        val file: File = ReflectionHelpers.getField<FileOutputOptions>(pending, "outputOptions").file
        val frames = ((SystemClock.elapsedRealtime() - startedAt) * 30 / 1000).coerceAtLeast(1)
        val frame = scene.toByteArray().let { s -> ByteArray(64) { s[it % s.size] } }
        writeMp4(file, "mp42", "isommp42", ByteArray((frames * frame.size).toInt()) { frame[it % frame.size] })
        report(pending) { options, stats ->
            ReflectionHelpers.callStaticMethod(
                VideoRecordEvent::class.java, "finalize", from(OutputOptions::class.java, options),
                from(RecordingStats::class.java, stats),
                from(OutputResults::class.java, ReflectionHelpers.callStaticMethod(OutputResults::class.java, "of", from(Uri::class.java, Uri.fromFile(file)))),
            )
        }
    }

    private fun report(pending: PendingRecording, event: (OutputOptions, RecordingStats) -> VideoRecordEvent) {
        val audio: AudioStats = ReflectionHelpers.callStaticMethod(
            AudioStats::class.java, "of", from(Int::class.javaPrimitiveType, AudioStats.AUDIO_STATE_ACTIVE),
            from(Throwable::class.java, null), from(Double::class.javaPrimitiveType, 0.0), from(Long::class.javaPrimitiveType, 0L),
        )
        val stats: RecordingStats = ReflectionHelpers.callStaticMethod(
            RecordingStats::class.java, "of", from(Long::class.javaPrimitiveType, (SystemClock.elapsedRealtime() - startedAt) * 1_000_000),
            from(Long::class.javaPrimitiveType, 0L), from(AudioStats::class.java, audio),
        )
        // PendingRecording keeps these for its Recorder only (Kotlin-private)
        val e = event(ReflectionHelpers.getField(pending, "outputOptions"), stats)
        val listener = ReflectionHelpers.getField<Consumer<VideoRecordEvent>>(pending, "eventListener")
        ReflectionHelpers.getField<Executor>(pending, "listenerExecutor").execute { listener.accept(e) }
    }

    companion object {
        private var ids = 0L

        /** What the camera sees; each frame of a recording holds it. */
        @JvmStatic
        var scene = "Ann waves at the camera"

        /** The phone's hardware as CameraX asks for it: two cameras, a video and an audio encoder. */
        @JvmStatic
        fun install(context: Context) {
            val cameras = shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
            cameras.addCamera("0", camera(CameraMetadata.LENS_FACING_BACK))
            cameras.addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT))
            encoder("c2.device.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, "size-range" to "16x16-1920x1088", "block-size" to "16x16",
                "blocks-per-second-range" to "1-489600", "bitrate-range" to "1-40000000", "frame-rate-range" to "1-60")
            encoder("c2.device.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, "bitrate-range" to "8000-960000",
                "sample-rate-ranges" to "8000,16000,44100,48000", "max-channel-count" to "2")
        }

        private fun camera(facing: Int): CameraCharacteristics {
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            val s = Shadow.extract<ShadowCameraCharacteristics>(c)
            s.set(CameraCharacteristics.LENS_FACING, facing)
            s.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraMetadata.LENS_FACING_BACK)
            s.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
            s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1920, 1080))
            // The HAL's formats: 0x21 BLOB (JPEG), 0x22 IMPLEMENTATION_DEFINED (PRIVATE), 0x23 YCbCr_420_888.
            val sizes = StreamConfigurationMapBuilder.newBuilder()
            for (size in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240), Size(176, 144))) {
                for (format in 0x21..0x23) sizes.addOutputSize(format, size)
            }
            s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
            return c
        }

        private fun encoder(name: String, mime: String, vararg caps: Pair<String, String>) {
            val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime); caps.forEach { (k, v) -> setString(k, v) } }
            val video = mime.startsWith("video/")
            val level = MediaCodecInfo.CodecProfileLevel().apply {
                profile = if (video) MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline else MediaCodecInfo.CodecProfileLevel.AACObjectLC
                level = if (video) MediaCodecInfo.CodecProfileLevel.AVCLevel41 else 0
            }
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                .setProfileLevels(arrayOf(level))
                .apply { if (video) setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) }
                .build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true).setCapabilities(capabilities).build())
        }
    }
}
