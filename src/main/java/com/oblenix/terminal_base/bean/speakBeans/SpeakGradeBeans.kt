/*
 * Groups a list of SpeakBeans entries under a single grade_id string.
 */
package com.oblenix.terminal_base.bean.speakBeans

data class SpeakGradeBeans(
    var grade_id: String,
    var list: List<SpeakBeans>
) {
}
