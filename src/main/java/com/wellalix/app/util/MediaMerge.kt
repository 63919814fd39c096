package com.wellalix.app.util

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/**
 * Joins and cuts MP4 files without re-encoding, by copying their samples into a new container:
 * the video-note recorder joins the segments of a paused recording and trims its preview.
 */
object MediaMerge {
    private const val BUFFER_BYTES = 2 * 1024 * 1024

    /**
     * Writes [segments] one after another into [out], each segment's timestamps shifted past the
     * previous one. The tracks of the first segment set the output's tracks. Returns null when
     * there is nothing to join or any segment cannot be read.
     */
    fun mergeMp4Segments(segments: List<File>, out: File): File? {
        if (segments.isEmpty()) return null
        return runCatching {
            val muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                val trackByMime = addTracks(segments.first(), muxer)
                muxer.start()
                var offsetUs = 0L
                for (segment in segments) {
                    val endUs = copySamples(segment, muxer, trackByMime, offsetUs, 0L, Long.MAX_VALUE)
                    offsetUs = endUs + 1
                }
                muxer.stop()
            } finally {
                muxer.release()
            }
            out
        }.getOrElse {
            out.delete()
            null
        }
    }

    /**
     * Copies the part of [input] between [startMs] and [endMs] into [out], starting at the key
     * frame at or before [startMs]. A range that is empty or cannot be cut gives back [input].
     */
    fun trimMp4(input: File, out: File, startMs: Long, endMs: Long): File {
        if (endMs <= startMs) return input
        return runCatching {
            val muxer = MediaMuxer(out.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                val trackByMime = addTracks(input, muxer)
                muxer.start()
                copySamples(input, muxer, trackByMime, -startMs * 1000, startMs * 1000, endMs * 1000)
                muxer.stop()
            } finally {
                muxer.release()
            }
            out
        }.getOrElse {
            out.delete()
            input
        }
    }

    /** Adds one muxer track per MIME type of [file]'s tracks, in their order; MIME to track. */
    private fun addTracks(file: File, muxer: MediaMuxer): Map<String, Int> {
        val extractor = MediaExtractor()
        val trackByMime = LinkedHashMap<String, Int>()
        try {
            extractor.setDataSource(file.absolutePath)
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime !in trackByMime) trackByMime[mime] = muxer.addTrack(format)
            }
        } finally {
            extractor.release()
        }
        return trackByMime
    }

    /**
     * Copies the samples of [file] whose time lies in [fromUs, toUs) into the muxer's tracks of
     * the same MIME type, adding [shiftUs] to each time; returns the last time written.
     */
    private fun copySamples(
        file: File,
        muxer: MediaMuxer,
        trackByMime: Map<String, Int>,
        shiftUs: Long,
        fromUs: Long,
        toUs: Long,
    ): Long {
        val extractor = MediaExtractor()
        val buffer = ByteBuffer.allocate(BUFFER_BYTES)
        val info = MediaCodec.BufferInfo()
        var lastUs = shiftUs.coerceAtLeast(0L)
        try {
            extractor.setDataSource(file.absolutePath)
            for (i in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                val target = trackByMime[mime] ?: continue
                extractor.selectTrack(i)
                extractor.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                while (true) {
                    info.size = extractor.readSampleData(buffer, 0)
                    if (info.size < 0) break
                    val timeUs = extractor.sampleTime
                    if (timeUs >= toUs) break
                    info.offset = 0
                    info.presentationTimeUs = (timeUs + shiftUs).coerceAtLeast(0L)
                    info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    muxer.writeSampleData(target, buffer, info)
                    if (info.presentationTimeUs > lastUs) lastUs = info.presentationTimeUs
                    extractor.advance()
                }
                extractor.unselectTrack(i)
            }
        } finally {
            extractor.release()
        }
        return lastUs
    }
}
