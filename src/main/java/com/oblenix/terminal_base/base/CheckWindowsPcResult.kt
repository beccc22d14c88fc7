/*
 * Handles a PC check result: it stores the flag in prefs on every call, and when a PC is found it
 * asks the parent's service to stop the periodic check.
 */
package com.oblenix.terminal_base.base

import com.oblenix.terminal_base.utils.prefs.PrefsHelper

import timber.log.Timber

class CheckWindowsPcResult(private val parent: CheckWindowsPcObserver) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        PrefsHelper.openPcRead = b
        Timber.e("开始检测是否存在pc设备结果$b")
        if (b) {    //如果开启了 那么停掉定时任务
            Timber.e("停止检测是否存在pc设备")
            parent.service.stopCheckWindowsPcTimer()
        }
    }
}
