/*
 * Wraps one shared Android TextToSpeech engine as a singleton that speaks text and opens or closes
 * a card channel around each utterance. initTTS must run first: it creates the engine, whose
 * onInit sets the ready flag that speak waits on, and it registers the progress listener. When an
 * utterance starts, the listener opens the next channel id from queueChannel. When it finishes or
 * fails, the listener closes the channel if the last spoken text was non-empty, then speaks the
 * next queued text or clears speaking. destroy stops and releases the engine.
 */
package com.oblenix.terminal_base.utils.otherUtil

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.oblenix.terminal_base.utils.cardUtils.CardUtils
import com.oblenix.terminal_base.utils.prefs.PrefsHelper
import timber.log.Timber
import java.util.LinkedList
import java.util.Queue

const val TAG = "TtsUtils"

object ttsUtils : TextToSpeech.OnInitListener {
    var tts: TextToSpeech? = null
    var isSpeakReady: Boolean = false
    var isTest: Boolean = false
    var queue: Queue<String?>? = LinkedList()
    var queueChannel: Queue<Int?>? = LinkedList()
    var speaking = false
    var speakWords = ""

    override fun onInit(status: Int) {
        // Ready only when init succeeded and the engine reference is still set; a failed init
        // leaves isSpeakReady false.
        if (status == TextToSpeech.SUCCESS && tts != null) {
            isSpeakReady = true
        }

    }

    fun initTTS(context: Context) {
        tts = TextToSpeech(context, this)
        // speak reapplies this rate before every utterance, so a later change to the stored config
        // takes effect without re-initialising.
        tts?.setSpeechRate(PrefsHelper.config.soundSpeed)
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onDone(utteranceId: String) {
                Timber.i("TtsUtilsTTTS==end")
                if (speakWords != "") {
                    CardUtils.closeChannel()
                }
                // Queued texts are spoken one after another; speaking clears only once the queue
                // is empty.
                if ((queue?.size ?: 0) > 0) {
                    speak(queue?.poll() ?: "")
                } else {
                    speaking = false
                    Timber.i("TtsUtilsTTS====onDone")
                }
            }

            override fun onError(utteranceId: String) {
                Timber.i("TtsUtilsTTTS====error")
                if (speakWords != "") {
                    CardUtils.closeChannel()
                }
                if ((queue?.size ?: 0) > 0) {
                    speak(queue?.poll() ?: "")
                } else {
                    speaking = false
                }

            }

            override fun onStart(utteranceId: String) {
                Timber.i("TtsUtilsTTS====onStart$speakWords")
                Timber.i("TtsUtilsTTS====onStart" + queueChannel?.size)
                if ((queueChannel?.size ?: 0) > 0) {
                    // Each start takes at most one channel id; an empty queue opens nothing, and a
                    // null entry becomes channel 0.
                    CardUtils.openChannel(queueChannel?.poll() ?: 0)
                }
            }
        })
    }

    fun speak(words: String) {
        // Test mode returns before speaking is set, so no callbacks follow.
        if (isTest) {
            return
        }
        speakWords = words
        speaking = true
        // Block until the engine has finished initialising
        while (!isSpeakReady) {
            Thread.sleep(50)
        }
        val map = HashMap<String, String>()
        // Every utterance uses the same id, so the callbacks cannot tell one utterance from
        // another.
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UTTERANCE_ID")
        try {
            Timber.e("刷卡流程-----语音播报  soundSpeed = " + PrefsHelper.config.soundSpeed)
            tts?.setSpeechRate(PrefsHelper.config.soundSpeed)
        } catch (e: Exception) {
            Timber.e("刷卡流程-----语音播报  soundSpeed 设置报错 设置为1")
            tts?.setSpeechRate(1f)
        }
        // QUEUE_FLUSH drops anything still pending inside the engine, so ordering of waiting texts
        // depends on the queue field and the onDone/onError chaining.
        tts?.speak(words, TextToSpeech.QUEUE_FLUSH, map)
    }

    fun destroy() {
        tts?.stop()
        tts?.shutdown()
        // Once this is null, speak's null-safe calls do nothing until initTTS creates a new
        // engine.
        tts = null
    }

}
