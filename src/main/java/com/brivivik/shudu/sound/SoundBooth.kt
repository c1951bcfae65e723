/*
 * Synthesises short sound-effect clips once and plays them on demand with a brief vibration,
 * alongside a looping background theme. `prepare` loads the saved switches and volumes, builds
 * every cue through `phrase` and `bell`, and then starts the theme. `perform` plays a cue through
 * a throwaway static `AudioTrack`, lowers the theme for the two celebratory cues and then buzzes.
 * The setters write to the same preferences file `prepare` reads. Until `prepare` has stored the
 * application context, `perform`, `startMusic` and `prefs` do nothing, so settings changed before
 * then are not saved.
 */
package com.brivivik.shudu.sound

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.brivivik.shudu.R
import com.brivivik.shudu.game.Cue
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/** Synthesised sound effects with short vibrations, plus an optional looping
 *  background theme. */
object SoundBooth {
    private const val RATE = 44_100
    private var app: Context? = null
    private var player: MediaPlayer? = null
    private var musicPlaying = false

    private var ready = false
    private var musicOn = true
    private var effectsOn = true
    private var musicVolume = 0.35f
    private var effectsVolume = 1f
    private val cues: MutableMap<Cue, ShortArray> = mutableMapOf()

    fun prepare(context: Context) {
        // Later calls return at once, so preferences are read and cues synthesised only on the
        // first call.
        if (ready) return
        val preferences = context.getSharedPreferences("shudu.sound", Context.MODE_PRIVATE)
        musicOn = preferences.getBoolean("music", true)
        effectsOn = preferences.getBoolean("effects", true)
        musicVolume = preferences.getFloat("musicVolume", 0.35f)
        effectsVolume = preferences.getFloat("effectsVolume", 1f)
        app = context.applicationContext

        cues[Cue.tick] = bell(659.25, 160.0, 0.16f)
        // Each entry reads as (frequency to offset to duration); the same-package infix `to` turns
        // the inner pair into a triple, so this note starts 0 ms in and lasts 220 ms.
        cues[Cue.house] = phrase(listOf(523.25 to 0.0 to 220.0, 659.25 to 70.0 to 240.0, 783.99 to 140.0 to 320.0), 0.13f)
        cues[Cue.ng] = phrase(listOf(392.0 to 0.0 to 180.0, 329.63 to 90.0 to 260.0), 0.10f)
        cues[Cue.stumble] = phrase(listOf(349.23 to 0.0 to 200.0, 293.66 to 120.0 to 240.0, 261.63 to 250.0 to 340.0), 0.09f)
        cues[Cue.clapper] = bell(523.25, 140.0, 0.14f)
        cues[Cue.premiere] = phrase(listOf(523.25 to 0.0 to 280.0, 659.25 to 140.0 to 300.0, 783.99 to 280.0 to 320.0, 1046.50 to 430.0 to 520.0), 0.14f)
        // This is set only after every cue exists, because `startMusic` refuses to run while it is
        // false.
        ready = true
        if (musicOn) startMusic()
    }

    var musicEnabled: Boolean
        get() = musicOn
        set(value) {
            musicOn = value
            // Before `prepare`, `prefs()` is null, so the value changes only in memory and is
            // lost.
            prefs()?.edit()?.putBoolean("music", value)?.apply()
            if (value) startMusic() else stopMusic()
        }

    var effectsEnabled: Boolean
        get() = effectsOn
        set(value) {
            effectsOn = value
            prefs()?.edit()?.putBoolean("effects", value)?.apply()
        }

    var musicLevel: Float
        get() = musicVolume
        set(value) {
            // Out-of-range input is clamped, so 1.4 is stored and applied as 1.0.
            musicVolume = value.coerceIn(0f, 1f)
            prefs()?.edit()?.putFloat("musicVolume", musicVolume)?.apply()
            // The theme picks up a new level immediately, while the effects level only affects
            // clips started later.
            player?.setVolume(musicVolume, musicVolume)
        }

    var effectsLevel: Float
        get() = effectsVolume
        set(value) {
            effectsVolume = value.coerceIn(0f, 1f)
            prefs()?.edit()?.putFloat("effectsVolume", effectsVolume)?.apply()
        }

    fun perform(cue: Cue) {
        val context = app ?: return
        // Any ringer mode other than normal, such as vibrate or silent, skips both the sound and
        // the buzz.
        if (!effectsOn || isSilenced(context)) return
        if (!ready) prepare(context)
        val sound = cues[cue] ?: return
        play(sound)
        if (cue == Cue.premiere || cue == Cue.house) {
            // The volume is read here and not at restore time, so with a level of 0.35 the theme
            // drops to about 0.16 and returns to 0.35 after 900 ms or 420 ms.
            val music = musicVolume
            player?.setVolume(music * 0.45f, music * 0.45f)
            Thread {
                Thread.sleep(if (cue == Cue.premiere) 900 else 420)
                // If the theme was switched off during the pause, the volume is not put back.
                if (musicPlaying) player?.setVolume(music, music)
            }.start()
        }
        buzz(context, cue)
    }

    fun pause() { player?.pause() }

    fun resume() {
        // This resumes only a theme that was started and not switched off since then.
        if (musicOn && musicPlaying) player?.start()
    }

    private fun startMusic() {
        val context = app ?: return
        if (!ready || !musicOn || musicPlaying || isSilenced(context)) return
        // An existing player is reused. If creation fails, the method returns before
        // `musicPlaying` is set, so a later call can try again.
        val created = player ?: MediaPlayer.create(context, R.raw.shudu_theme)?.also {
            it.isLooping = true
            player = it
        } ?: return
        created.setVolume(musicVolume, musicVolume)
        created.start()
        musicPlaying = true
    }

    private fun stopMusic() {
        // Pausing and rewinding keeps the player alive, so the next start plays from the beginning
        // without reloading it.
        musicPlaying = false
        player?.pause()
        player?.seekTo(0)
    }

    private fun play(pcm: ShortArray) {
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size * 2)
            .build()
        track.write(pcm, 0, pcm.size)
        track.setVolume(effectsVolume)
        // The marker sits at the last frame, so the listener releases each track once its clip has
        // finished.
        track.setNotificationMarkerPosition(pcm.size)
        track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
            override fun onMarkerReached(track: AudioTrack) { track.release() }
            override fun onPeriodicNotification(track: AudioTrack) {}
        })
        track.play()
    }

    private fun isSilenced(context: Context): Boolean {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audio.ringerMode != AudioManager.RINGER_MODE_NORMAL
    }

    private fun buzz(context: Context, cue: Cue) {
        val milliseconds = when (cue) {
            Cue.tick -> 12L
            Cue.house -> 18L
            Cue.clapper -> 16L
            Cue.premiere -> 18L
            Cue.ng -> 10L
            Cue.stumble -> 10L
        }
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        if (!vibrator.hasVibrator()) return
        // This is a one-shot pulse at amplitude 40 on the 1–255 scale.
        vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, 40))
    }

    private fun prefs(): SharedPreferences? = app?.getSharedPreferences("shudu.sound", Context.MODE_PRIVATE)

    /** A bell tone: a sine with two overtones, a quick attack and an exponential decay. */
    private fun bell(freq: Double, millis: Double, peak: Float): ShortArray {
        // For example, 160 ms gives 44100 × 0.16 = 7056 samples.
        val samples = (RATE * millis / 1000.0).toInt().coerceAtLeast(1)
        return ShortArray(samples) { index ->
            val t = index / RATE.toDouble()
            // The attack ramps linearly over the first 12 ms, about 529 samples.
            val attack = minOf(1.0, t / 0.012)
            // At 160 ms the decay factor is e^-1.2, about 0.30.
            val decay = exp(-t * 7.5)
            // The three partials can sum to at most 1.36, so the raw peak can reach 1.36 × `peak`
            // before clamping.
            val value = (sin(2 * PI * freq * t) + 0.28 * sin(2 * PI * 2 * freq * t) + 0.08 * sin(2 * PI * 3 * freq * t)) * attack * decay * peak
            (value * Short.MAX_VALUE).toInt().coerceIn(-Short.MAX_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    /** Mixes the notes, each (frequency, offset, duration) in milliseconds, into one buffer. */
    private fun phrase(notes: List<Triple<Double, Double, Double>>, peak: Float): ShortArray {
        // A 40 ms tail follows the latest note end. For the final phrase, 430 + 520 + 40 = 990 ms,
        // or 43659 samples.
        val total = notes.maxOf { it.second + it.third } + 40
        val samples = (RATE * total / 1000.0).toInt().coerceAtLeast(1)
        val mixed = ShortArray(samples)
        for ((freq, start, duration) in notes) {
            val note = bell(freq, duration, peak)
            val offset = (RATE * start / 1000.0).toInt()
            for (i in note.indices) {
                val at = offset + i
                // Samples of a note that would run past the buffer are dropped.
                if (at >= mixed.size) break
                val combined = mixed[at] + note[i]
                // Overlapping notes are summed in `Int` and clamped, so loud overlaps clip instead
                // of wrapping around.
                mixed[at] = combined.coerceIn(-Short.MAX_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }
        return mixed
    }
}

/** A small helper so note tables read as (frequency to offset, duration). */
internal infix fun Pair<Double, Double>.to(duration: Double) = Triple(first, second, duration)
