/*
 * Posts the message as a ShowLogEvent on the default EventBus, but only while showLog is true.
 */
package com.oblenix.terminal_base.utils

import com.oblenix.terminal_base.event.ShowLogEvent

import org.greenrobot.eventbus.EventBus

// 使用eventbus发送log以便查看
object ShowLogByEventUtil {
    var showLog = false

    fun showLog(msg:String) {
        if (!showLog) return
        EventBus.getDefault().post(ShowLogEvent(msg))
    }
}
