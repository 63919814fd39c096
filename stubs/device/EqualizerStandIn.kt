// Stands for the device's equaliser behind android.media.audiofx.Equalizer. Robolectric's own
// ShadowEqualizer answers a device with five bands, no presets and no level range, and on SDK 35 it
// doesn't see the effect's setup (its native_setup is of another form), so the audio session is lost.
// This shadow is a device with the presets Android's own equaliser has and a ±15 dB range; the
// preset in use and the band levels are kept by ShadowAudioEffect's parameters, as the effect's
// engine keeps them. Each equaliser made is listed in [EqualizerStandIn.made] with its audio session.
// Tests name it in @Config(shadows = ...).
package com.wellalix.app.stubs.device

import android.media.audiofx.Equalizer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEqualizer
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional

@Implements(Equalizer::class)
class EqualizerStandIn : ShadowEqualizer() {
    @RealObject
    private lateinit var real: Equalizer

    /** The audio session the equaliser was made on. */
    var session = 0
        private set

    /** The preset in use, by the device's name for it. */
    val preset: String get() = real.getPresetName(real.currentPreset)

    @Implementation
    protected fun __constructor__(priority: Int, audioSession: Int) {
        session = audioSession
        made += this
        Shadow.invokeConstructor(
            Equalizer::class.java, real,
            ClassParameter.from(Int::class.javaPrimitiveType, priority), ClassParameter.from(Int::class.javaPrimitiveType, audioSession),
        )
    }

    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
        val p = parameter.duplicate().order(ByteOrder.nativeOrder())
        fun shorts(vararg v: Int) = ByteBuffer.allocate(2 * v.size).order(ByteOrder.nativeOrder()).apply { v.forEach { putShort(it.toShort()) } }.array()
        return when (p.getInt(0)) {
            Equalizer.PARAM_LEVEL_RANGE -> Optional.of(ByteBuffer.wrap(shorts(-1500, 1500)))
            Equalizer.PARAM_GET_NUM_OF_PRESETS -> Optional.of(ByteBuffer.wrap(shorts(PRESETS.size)))
            Equalizer.PARAM_GET_PRESET_NAME -> Optional.of(ByteBuffer.wrap(PRESETS[p.getInt(4)].toByteArray(Charsets.ISO_8859_1) + 0))
            else -> super.getDefaultParameter(parameter)
        }
    }

    companion object {
        /** The presets of Android's own equaliser. */
        val PRESETS = listOf("Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock")

        /** Every equaliser made in this JVM, the newest last. */
        @JvmStatic
        val made = mutableListOf<EqualizerStandIn>()
    }
}
