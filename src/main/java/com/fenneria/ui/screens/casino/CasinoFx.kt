/*
 * Synthesises short game sounds as 16-bit mono PCM at 22050 Hz and plays them. play builds each Fx
 * clip once through synth, which sums tone and noise buffers with mix, and caches it. Playback
 * runs on a single daemon worker thread, so clips play one after another. Each playback creates a
 * static AudioTrack, writes the clip, sleeps for the clip's length and then releases the track.
 */
package com.fenneria.ui.screens.casino

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

// Звуки игр: синтез 16-битного моно PCM, кэш по Fx, воспроизведение через AudioTrack
// в фоновом потоке.
class CasinoFx(context: Context) {

    private val sr = 22050
    /**
     * Filled lazily by play, so a clip built from noise is random only once and sounds identical
     * on every later play.
     */
    private val pcm = HashMap<Fx, ShortArray>()
    private val worker: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "casino-fx").apply { isDaemon = true } }

    fun play(fx: Fx) {
        val clip = pcm.getOrPut(fx) { synth(fx) }
        worker.execute {
            runCatching {
                val track = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sr)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(clip.size * 2)
                    .build()
                try {
                    // MODE_STATIC needs the whole clip written before play; two bytes per sample
                    // gives the clip.size * 2 buffer.
                    track.write(clip, 0, clip.size)
                    track.setVolume(0.55f)
                    track.play()
                    // Ждём окончания клипа (+30 мс запаса) перед освобождением.
                    Thread.sleep(clip.size * 1000L / sr + 30)
                } finally {
                    track.release()
                }
            }
        }
    }

    /**
     * shutdownNow interrupts a sleeping playback, and its finally still releases the track; queued
     * clips are dropped.
     */
    fun release() { worker.shutdownNow() }

    private fun synth(fx: Fx): ShortArray = when (fx) {
        Fx.Card -> mix(tone(980.0, 0.045, 0.35, "sine"), noise(0.04, 0.22))
        Fx.Chip -> mix(tone(520.0, 0.07, 0.4, "sine"), tone(780.0, 0.09, 0.28, "sine"))
        Fx.Click -> tone(1600.0, 0.03, 0.3, "square")
        Fx.Turn -> tone(880.0, 0.09, 0.32, "sine")
        Fx.Fold -> mix(tone(180.0, 0.12, 0.35, "sine"), noise(0.08, 0.12))
        Fx.Lose -> mix(tone(320.0, 0.16, 0.4, "sine"), tone(160.0, 0.28, 0.35, "sine"))
        // Four rising tones start at 0, 0.08, 0.16 and 0.26 s, which makes an arpeggio.
        Fx.Win -> mix(
            tone(523.0, 0.12, 0.35, "sine"),
            tone(659.0, 0.14, 0.32, "sine", 0.08),
            tone(784.0, 0.16, 0.3, "sine", 0.16),
            tone(1046.0, 0.22, 0.28, "sine", 0.26)
        )
    }

    // Тон с экспоненциально-линейным затуханием, начиная со смещения start (в секундах).
    private fun tone(freq: Double, dur: Double, amp: Double, wave: String, start: Double = 0.0): ShortArray {
        // The buffer holds a silent lead-in plus the tone: start 0.08 and dur 0.14 give 4851
        // samples, and the first 1764 stay zero.
        val n = ((start + dur) * sr).toInt().coerceAtLeast(1)
        val out = ShortArray(n)
        val startI = (sr * start).toInt()
        for (i in startI until n) {
            val t = (i - startI).toDouble() / sr
            // An exponential with time constant 0.45 * dur is multiplied by a linear ramp that
            // reaches zero at t = dur, so every tone fades out completely.
            val env = exp(-t / (0.45 * dur)) * (1.0 - t / dur).coerceAtLeast(0.0)
            val phase = 2 * PI * freq * t
            // The square wave is the sign of the sine, so it keeps the same frequency.
            val s = if (wave == "square") (if (sin(phase) >= 0.0) 1.0 else -1.0) else sin(phase)
            out[i] = (s * env * amp * 32767.0).toInt().coerceIn(-32767, 32767).toShort()
        }
        return out
    }

    // Сглаженный шум с экспоненциальным затуханием.
    private fun noise(dur: Double, amp: Double): ShortArray {
        val n = (sr * dur).toInt().coerceAtLeast(1)
        val out = ShortArray(n)
        var v = 0.0
        for (i in 0 until n) {
            // A one-pole low-pass over uniform noise in [-1, 1): each sample keeps 60% of the
            // previous value, which softens the hiss.
            v = 0.6 * v + (Math.random() * 2 - 1) * 0.4
            // This falls to about 6% of full level by the last sample.
            val env = exp(-i.toDouble() / (n * 0.35))
            out[i] = (v * env * amp * 32767.0).toInt().coerceIn(-32767, 32767).toShort()
        }
        return out
    }

    /**
     * Sums the parts from index 0, so the result is as long as the longest part and shorter parts
     * end early; each addition is clamped.
     */
    private fun mix(vararg parts: ShortArray): ShortArray {
        val n = parts.maxOf { it.size }
        val out = ShortArray(n)
        for (p in parts) {
            for (i in p.indices) {
                out[i] = (out[i] + p[i]).coerceIn(-32767, 32767).toShort()
            }
        }
        return out
    }
}
