/*
 * Pairs a content string with begin and end times, all stored as text.
 */
package com.oblenix.terminal_base.bean.speakBeans

data class SpeakBeans(
    var beginTime: String = "",
    var endTime: String = "",
    var content: String = ""
) {
}
