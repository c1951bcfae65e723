package com.brivivik.shudu

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Part of the Robolectric device: its AudioTrack takes no short[] PCM, so a static track that
 * SoundBooth fills with shorts never leaves STATE_NO_STATIC_DATA and play() throws. This accepts
 * the samples (as a device does) and counts them. Registered in robolectric.properties.
 */
@Implements(AudioTrack::class)
class PcmAudioTrackShadow : ShadowAudioTrack() {
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        samplesWritten += size
        return size
    }

    companion object {
        @JvmStatic var samplesWritten = 0
    }
}
