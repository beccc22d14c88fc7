/*
 * Sets the media stream's volume to a share of its maximum through the system AudioManager.
 */
package com.oblenix.terminal_base.utils.apputils

import android.content.Context
import android.media.AudioManager

/**
 * 音量控制
 */
class AudioMngHelper(context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * 媒体音量设为最大音量的 percent%（0-100）
     */
    fun setVoice100(percent: Int) {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Integer math rounds down, so a maximum of 15 at 50 percent gives 7.
        val volume = max * percent / 100
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
    }
}
