/*
 * Plays audio pulled from NativeBridge on its own audio-priority thread, which starts at
 * construction. While active, the thread pulls chunks of 16-bit samples, builds a 48 kHz stereo
 * AudioTrack on the first data and writes each chunk in blocking mode. While inactive, it pauses
 * and flushes the track and polls every 2 ms. Callers set active and volume and read the counters
 * through volatile fields, and close stops the thread.
 */
package com.privaza.port

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import java.util.concurrent.locks.LockSupport

internal class NormalAudioOutput(
    private val onError: (String) -> Unit
) : AutoCloseable {
    @Volatile var active = false
    @Volatile var volume = .8f
    @Volatile var writtenSamples = 0L
        private set
    @Volatile var playedPairs = 0L
        private set
    @Volatile var underruns = 0
        private set
    @Volatile private var running = true
    /**
     * Declared last so that every other field is initialised before the thread starts reading
     * them.
     */
    private val worker = Thread(this::run, "FFTA-normal-audio").also(Thread::start)

    private fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        val samples = ShortArray(2048)
        var track: AudioTrack? = null
        var lastVolume = -1f
        var started = false
        // Flushing drops any queued audio, and clearing started makes the next successful write
        // call play again.
        fun stop() {
            track?.pause()
            track?.flush()
            started = false
        }
        try {
            while (running) {
                if (!active) {
                    if (started) stop()
                    LockSupport.parkNanos(2_000_000L)
                    continue
                }
                val count = NativeBridge.gbaPullNormalAudio(samples)
                // A negative count is treated as a native failure and is reported through onError
                // with the status text.
                if (count < 0) throw IllegalStateException(NativeBridge.gbaStatus())
                if (count == 0) {
                    LockSupport.parkNanos(2_000_000L)
                    continue
                }
                // Built once on the first data and reused across pauses; its buffer is twice the
                // device minimum, so it is at least 8192 bytes.
                if (track == null) {
                    val minimum = AudioTrack
                        .getMinBufferSize(
                            48000,
                            AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT
                        )
                        .coerceAtLeast(4096)
                    track = AudioTrack.Builder()
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build()
                        )
                        .setAudioFormat(
                            AudioFormat.Builder()
                                .setSampleRate(48000)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .build()
                        )
                        .setBufferSizeInBytes(minimum * 2)
                        .build()
                }
                val currentVolume = volume.coerceIn(0f, 1f)
                // lastVolume starts at -1, so the first pass always sets the volume; later passes
                // call setVolume only when the value changes.
                if (currentVolume != lastVolume) {
                    track.setVolume(currentVolume)
                    lastVolume = currentVolume
                }
                var offset = 0
                // Rechecking active and running lets a pause or a close abandon the rest of a
                // chunk, and the unwritten samples are dropped.
                while (offset < count && active && running) {
                    val written = track.write(samples, offset, count - offset, AudioTrack.WRITE_BLOCKING)
                    if (written < 0) throw IllegalStateException("Normal audio output error: $written")
                    if (written == 0) {
                        LockSupport.parkNanos(1_000_000L)
                        continue
                    }
                    offset += written
                    writtenSamples += written
                    if (!started) {
                        track.play()
                        started = true
                    }
                    // The head position is a frame count (one left-right pair per frame) returned
                    // as an Int; masking reads it as unsigned, so it stays non-negative past
                    // Int.MAX_VALUE.
                    playedPairs = track.playbackHeadPosition.toLong() and 0xFFFF_FFFFL
                    underruns = track.underrunCount
                }
            }
        } catch (error: Throwable) {
            // Failures that happen after close has cleared running are not reported.
            if (running) onError("Normal audio: ${error.message}")
        } finally {
            runCatching {
                track?.pause()
                track?.flush()
                track?.release()
            }
        }
    }

    override fun close() {
        active = false
        running = false
        worker.interrupt()
        val caller = Thread.currentThread()
        // Clears and remembers the caller's own interrupt flag so that join isn't cut short at
        // once; finally restores the flag.
        var wasInterrupted = Thread.interrupted()
        try {
            val deadline = System.nanoTime() + 1_000_000_000L
            while (worker.isAlive) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0L) break
                try {
                    // Splits the remaining nanoseconds for join; for example, 1_500_000 left gives
                    // 1 ms plus 500_000 ns.
                    worker.join(remaining / 1_000_000L, (remaining % 1_000_000L).toInt())
                } catch (_: InterruptedException) {
                    wasInterrupted = true
                    worker.interrupt()
                }
            }
        } finally {
            if (wasInterrupted) caller.interrupt()
        }
    }
}
